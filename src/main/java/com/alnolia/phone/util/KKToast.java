/*
 * Shows toasts from any thread, using the application context.
 */
package com.alnolia.phone.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alnolia.phone.app.PhoneKankanApplication;

public final class KKToast {

    private KKToast() {
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showText(final String text, final int duration) {
        // Off the main thread the call posts itself to the main looper, where the recursive call
        // takes the direct path below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A toast shows from the main thread only.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showText(text, duration);
                }
            });
            return;
        }
        Toast.makeText(PhoneKankanApplication.instance, text, duration).show();
    }
}
