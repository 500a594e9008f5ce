package com.altero.pugpigbolt.ui.util;

import com.altero.pugpigbolt.App;

public class Display {
    public static int dpToPixels(int dp) {
        return Math.round(dp * App.getDevice().density());
    }
}
