package com.altero.pugpigbolt.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtils {
    /** The object in the text; an empty object when the text is null or not a JSON object. */
    public static JSONObject parse(String text) {
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The key's value as a string, or the fallback when the key is missing or null. */
    public static String string(JSONObject obj, String key, String fallback) {
        return obj.isNull(key) ? fallback : obj.optString(key, fallback);
    }

    public static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The string inside a JSON-quoted string, as JavaScript hands it over; other text as it is. */
    public static String unstringifyRawString(String raw) {
        try {
            Object value = new JSONTokener(raw).nextValue();
            return value instanceof String ? (String) value : raw;
        } catch (JSONException e) {
            return raw;
        }
    }
}
