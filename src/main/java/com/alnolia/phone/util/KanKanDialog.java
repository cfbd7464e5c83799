/*
 * Builds an AlertDialog whose button clicks decide for themselves whether to dismiss. The Builder
 * collects the title, message, view, button texts and listeners. create copies them into a new
 * dialog and registers the buttons with null listeners. Once show has made the real buttons,
 * bindButton replaces their click handling. Each click resets dialogShow to false, runs the
 * listener, and dismisses unless the listener set it back to true.
 */
package com.alnolia.phone.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * The app's dialog: a title, a message or a view, and up to two buttons whose listeners get the
 * dialog itself. A listener may keep it open with setDialogShow(true).
 */
public class KanKanDialog extends AlertDialog {

    /**
     * Kept here rather than handed to setButton, so bindButton can run them and then decide about
     * dismissing.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Reset before every listener call, so a listener must ask again on each click to keep the
     * dialog open.
     */
    private boolean dialogShow;

    protected KanKanDialog(Context context) {
        super(context);
    }

    /**
     * Called from a button's listener: true keeps the dialog showing after that click.
     */
    public void setDialogShow(boolean show) {
        dialogShow = show;
    }

    @Override
    public void show() {
        // The buttons can be fetched only after the dialog is shown, so binding has to follow
        // super.show().
        super.show();
        bindButton(BUTTON_POSITIVE, positiveListener);
        bindButton(BUTTON_NEGATIVE, negativeListener);
    }

    private void bindButton(final int which, final DialogInterface.OnClickListener listener) {
        Button button = getButton(which);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first means a listener that does nothing, or no listener at all,
                    // leads to dismissal.
                    dialogShow = false;
                    if (listener != null) {
                        // The dialog itself is passed, so the listener can call setDialogShow on
                        // it.
                        listener.onClick(KanKanDialog.this, which);
                    }
                    if (!dialogShow) {
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Collects the settings. Nothing reaches a dialog until create, and each create call makes a
     * new dialog from the same settings.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            // The resource overloads turn the id into text right away through the context, then
            // defer to the String setters.
            return setTitle(context.getString(resId));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(resId), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(resId), listener);
        }

        public KanKanDialog create() {
            KanKanDialog dialog = new KanKanDialog(context);
            dialog.setTitle(title);
            // Message and view are each applied only when given, and both may be set.
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                // The null listener only makes the button appear; show later replaces its click
                // handling with bindButton's wrapper.
                dialog.setButton(BUTTON_POSITIVE, positiveText, (DialogInterface.OnClickListener) null);
                // The listener may be null here; the wrapper then just dismisses.
                dialog.positiveListener = positiveListener;
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, (DialogInterface.OnClickListener) null);
                dialog.negativeListener = negativeListener;
            }
            return dialog;
        }
    }
}
