package com.alnolia.phone.app;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.xunlei.common.base.XLLog;

public class PhoneKankanApplication extends Application {

    /**
     * FORMAL is the release build; the other builds open debugging aids such as the crash log list
     * on the About screen.
     */
    public enum BUILD_VERSION {
        FORMAL, DEBUG
    }

    public static BUILD_VERSION buildVersion = BUILD_VERSION.DEBUG;

    public static PhoneKankanApplication instance;

    public static PhoneKankanApplication from(Context context) {
        return (PhoneKankanApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void onDestroyed(Fragment fragment) {
        XLLog.d("PhoneKankanApplication", "destroyed " + fragment.getClass().getSimpleName());
    }
}
