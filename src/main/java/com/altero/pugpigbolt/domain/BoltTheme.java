package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.Typeface;

import com.altero.pugpigbolt.util.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** The theme part of the config: the tooltips, by id. */
public class BoltTheme {
    public final Map<String, Tooltip> tooltips = new HashMap<>();

    public BoltTheme(JSONObject json) {
        JSONObject tips = json.optJSONObject("tooltips");
        for (Iterator<String> ids = tips.keys(); ids.hasNext(); ) {
            String id = ids.next();
            tooltips.put(id, new Tooltip(tips.optJSONObject(id)));
        }
    }

    public static class Tooltip {
        public final int title_colour;
        public final int body_colour;
        public final int background_colour;
        private final String titleFontFamily;
        private final String bodyFontFamily;

        public Tooltip(JSONObject json) {
            title_colour = Color.parseColor(json.optString("title_colour"));
            body_colour = Color.parseColor(json.optString("body_colour"));
            background_colour = Color.parseColor(json.optString("background_colour"));
            titleFontFamily = JSONUtils.string(json, "title_font", null);
            bodyFontFamily = JSONUtils.string(json, "body_font", null);
        }

        public Typeface titleFont() {
            return Typeface.create(titleFontFamily, Typeface.NORMAL);
        }

        public Typeface bodyFont() {
            return Typeface.create(bodyFontFamily, Typeface.NORMAL);
        }
    }
}
