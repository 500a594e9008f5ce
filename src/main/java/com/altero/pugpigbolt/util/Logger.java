package com.altero.pugpigbolt.util;

import android.util.Log;

/** Logs printf-style messages under one tag. */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void i(String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
