package com.altero.pugpig.util;

public class StringUtils {
    /** At most the first length characters of s. */
    public static String prefix(String s, int length) {
        return s.length() <= length ? s : s.substring(0, length);
    }
}
