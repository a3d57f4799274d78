package com.quametix.one.utils;

import android.util.Log;

/**
 * The app's log: one method per level, each taking a tag and a message.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
