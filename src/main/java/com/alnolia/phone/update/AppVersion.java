package com.alnolia.phone.update;

import android.content.pm.PackageManager;

import com.alnolia.phone.app.PhoneKankanApplication;

/**
 * A released version as the update service describes it; getVersion gives the installed one.
 */
public class AppVersion {
    public String version;
    public String url;
    public String description;

    public static String getVersion() {
        try {
            return PhoneKankanApplication.instance.getPackageManager()
                    .getPackageInfo(PhoneKankanApplication.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
