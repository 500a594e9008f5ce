package com.altero.pugpigbolt.android;

import android.content.pm.ApplicationInfo;

import com.altero.pugpigbolt.App;

public class AppUtils {
    /** True when the app is built debuggable. */
    public static boolean isDebugMode() {
        return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
