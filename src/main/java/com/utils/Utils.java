/*
 * Shared constants for the app type and the JSON keys Action and message, plus thin wrappers for
 * garbage collection, debug logging and a check where null or blank text counts as empty.
 */
package com.utils;

import android.util.Log;

public class Utils {
    public static final String app_type = "Driver";
    public static final String action_str = "Action";
    public static final String message_str = "message";

    public static void runGC() {
        System.gc();
    }

    public static void printLog(String tag, String text) {
        Log.d(tag, text);
    }

    public static boolean checkText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
