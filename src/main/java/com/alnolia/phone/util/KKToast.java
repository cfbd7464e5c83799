package com.alnolia.phone.util;

import android.widget.Toast;

import com.alnolia.phone.app.PhoneKankanApplication;

public final class KKToast {

    private KKToast() {
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showText(String text, int duration) {
        Toast.makeText(PhoneKankanApplication.instance, text, duration).show();
    }
}
