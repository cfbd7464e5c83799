/*
 * Acts as a spinner built on a text view: setItems stores the choices and sets a click handler
 * that opens a dialog listing them. Picking one shows it as the text and then tells the listener
 * this view and its index.
 */
package com.alnolia.phone.download;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the chosen item; a tap lists the items to choose another.
 */
public class CustomSpinner extends TextView {

    public interface SpinnerItemSelectListener {
        void onItemSelected(View view, int position);
    }

    /**
     * Empty until setItems, so setTextContent before then throws for any index.
     */
    private String[] items = new String[0];

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(String[] newItems, final SpinnerItemSelectListener listener) {
        items = newItems;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text changes before the listener runs, so the listener already sees
                        // the new choice shown.
                        setTextContent(which);
                        listener.onItemSelected(CustomSpinner.this, which);
                    }
                }).show();
            }
        });
    }

    /**
     * Shows the item at the index as the chosen one.
     */
    public void setTextContent(int index) {
        setText(items[index]);
    }
}
