/*
 * Starts PrivacyFolderFragment in a toolbar activity, which asks for the PIN first.
 */
package com.alnolia.phone.local.privacy.util;

import android.app.Activity;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.local.privacy.PrivacyFolderFragment;

/**
 * Has no instances; only its static method is used.
 */
public final class PrivacyFolderUtil {

    private PrivacyFolderUtil() {
    }

    /**
     * Opens the privacy folder behind its PIN.
     */
    public static void openPrivacyFolder(Activity activity) {
        KankanToolbarFragmentActivity.startFragment(activity, PrivacyFolderFragment.class, null);
    }
}
