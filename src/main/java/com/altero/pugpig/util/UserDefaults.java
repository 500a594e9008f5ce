package com.altero.pugpig.util;

import android.content.SharedPreferences;

/** The app's default SharedPreferences, set by App when it is created. */
public class UserDefaults {
    public static SharedPreferences settings;
}
