package com.altero.pugpigbolt.android;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen of the device the app runs on, read afresh so rotation is followed. */
public class Device {
    private final Context context;

    public Device(Context context) {
        this.context = context;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public float density() {
        return metrics().density;
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }
}
