package com.calsalio.core.utils;

import android.util.Log;

/**
 * The SDK's log, on android.util.Log under one tag; d and i are written only while DEBUG is set.
 */
public class Logc {
    public static boolean DEBUG = true;
    private static final String TAG = "HetCore";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (DEBUG) Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
