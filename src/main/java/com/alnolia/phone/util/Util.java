package com.alnolia.phone.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.update.AppVersion;

import java.util.Locale;

public final class Util {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    private Util() {
    }

    /**
     * The installed version, as the requests name the client.
     */
    public static String getClientVersion() {
        return AppVersion.getVersion();
    }

    /**
     * The device id; empty when the device tells none.
     */
    public static String getIMEI() {
        TelephonyManager manager = (TelephonyManager) PhoneKankanApplication.instance
                .getSystemService(Context.TELEPHONY_SERVICE);
        String id = manager.getDeviceId();
        return id != null ? id : "";
    }

    /**
     * The size in the largest unit that keeps it at 1 or more, with the given decimals, such as
     * 1536 bytes with 2 decimals: "1.50KB".
     */
    public static String convertFileSize(long size, int decimals) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%." + decimals + "f", value) + SIZE_UNITS[unit];
    }

    /**
     * Whether this device plays local videos: they play in the system's player through an
     * ACTION_VIEW intent, which every device has.
     */
    public static boolean updateKankanPlayerSupportedDevice() {
        return true;
    }
}
