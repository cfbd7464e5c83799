package com.alnolia.phone.tab.recommend;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes grid cells to share the screen's width while keeping their designed proportions.
 */
public class GridSizeCalculator {

    private final Context context;

    public GridSizeCalculator(Context context) {
        this.context = context;
    }

    /**
     * Returns {width, height} in pixels of a cell when columns cells fill the screen's width; the
     * two dimensions give the cell's designed size.
     */
    public int[] calculateGridSize(int widthDimen, int heightDimen, int columns) {
        Resources res = context.getResources();
        int width = res.getDisplayMetrics().widthPixels / columns;
        int height = Math.round(width * res.getDimension(heightDimen) / res.getDimension(widthDimen));
        return new int[]{width, height};
    }

    /**
     * Gives the view the cell's designed size.
     */
    public void applySize(View view, int widthDimen, int heightDimen) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDimensionPixelSize(widthDimen);
        params.height = context.getResources().getDimensionPixelSize(heightDimen);
        view.setLayoutParams(params);
    }
}
