package com.alnolia.phone.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid the download and transfer pages show their files in.
 */
public class CompatGridView extends GridView {

    public CompatGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
