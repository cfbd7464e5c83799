/*
 * Shows and hides the soft keyboard for a given view, using the InputMethodManager from that
 * view's own context.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ViewUtil {

    private ViewUtil() {
    }

    public static void showSoftKeyboard(View view) {
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view) {
        // The keyboard is hidden for the window the view belongs to, which is found through its
        // window token.
        inputMethodManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager inputMethodManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
