package com.alnolia.phone.toolbar;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiangchao.kankan.R;

/**
 * Puts a layout under the toolbar: the content view is a vertical column whose first child is the
 * toolbar and whose second is the inflated layout.
 */
public class ToolbarHelper {

    private final ViewGroup contentView;
    private final Toolbar toolbar;

    public ToolbarHelper(Activity activity, int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = (ViewGroup) inflater.inflate(R.layout.toolbar_frame, null);
        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        inflater.inflate(layoutResID, contentView, true);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public View getContentView() {
        return contentView;
    }
}
