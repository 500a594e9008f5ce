package com.altero.pugpigbolt.util;

import android.content.Context;

import com.altero.pugpigbolt.App;

public class StringUtils {
    /** The string resource with the given name, or "" when the app has none. */
    public static String getNamedLocalisableString(String name) {
        Context context = App.getContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static String getLocalisableString(int resId) {
        return App.getContext().getString(resId);
    }
}
