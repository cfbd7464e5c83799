package com.alnolia.phone.update;

import android.app.Activity;

/**
 * An UpdateChecker owned by a screen, which releases it when the screen goes.
 */
public class UpdateManager extends UpdateChecker {

    public UpdateManager(Activity activity) {
        super(activity);
    }

    public void release() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
}
