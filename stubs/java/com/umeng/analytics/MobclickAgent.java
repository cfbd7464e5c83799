/*
 * Stand-in for the analytics SDK, which no registry serves: no statistics are sent from here, the
 * page visits are only logged.
 */
package com.umeng.analytics;

import android.content.Context;

import com.xunlei.common.base.XLLog;

public final class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        XLLog.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        XLLog.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        XLLog.d(TAG, "event " + eventId);
    }
}
