package com.alnolia.phone.jpush;

import android.app.Activity;

import com.xunlei.common.base.XLLog;

/**
 * Stand-in for the push service's activity hooks: no push service runs in this build, so the
 * hooks only log.
 */
public final class JPushHelper {

    private JPushHelper() {
    }

    public static void onResume(Activity activity) {
        XLLog.d("JPushHelper", "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        XLLog.d("JPushHelper", "pause " + activity.getClass().getSimpleName());
    }
}
