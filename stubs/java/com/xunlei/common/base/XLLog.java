/*
 * Stand-in for the logging class of an outside library that no registry serves: it writes to the
 * Android log under the given tag.
 */
package com.xunlei.common.base;

import android.util.Log;

public final class XLLog {

    private XLLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
