/*
 * Each method passes the tag and message unchanged to the Log call of the same level.
 */
package com.priveren.bp.utils;

import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class BPLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
