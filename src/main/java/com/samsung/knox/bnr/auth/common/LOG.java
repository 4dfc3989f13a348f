package com.samsung.knox.bnr.auth.common;

import android.util.Log;

/**
 * The app's log. d, i and v go through the platform's level filter; f is always logged.
 */
public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.println(Log.ASSERT, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
