package com.alnolia.phone.adapter;

import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * An adapter whose rows show an image sized to the grid.
 */
public abstract class ListBaseAdapter extends BaseAdapter {

    /**
     * Gives the image width by height pixels.
     */
    protected void setImgParams(int width, int height, ImageView image) {
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = width;
        params.height = height;
        image.setLayoutParams(params);
    }
}
