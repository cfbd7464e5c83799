/*
 * Holds a fixed row of three movie cells, inflated once and reused. setItemSize gives every cell
 * and poster one size. setData binds each movie of a list to its cell through
 * MovieListAdapter.bindMovie, using one set of image options that shows a placeholder while
 * loading and on failure.
 */
package com.alnolia.phone.widget.filter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.tab.channel.MovieListAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;

import java.util.List;

/**
 * A row of up to three movies; cells past the row's movies stay empty.
 */
public class FilterListItemView3Column extends LinearLayout {

    /**
     * Exactly three cells. Only the first three movies of any row passed to setData are shown.
     */
    private final View[] cells = new View[3];
    private final DisplayImageOptions options;

    public FilterListItemView3Column(Context context) {
        super(context);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = inflate(context, R.layout.movie_grid_item, null);
            addView(cells[i]);
        }
        // The options are built once per row view and reused on every bind. The placeholder is
        // shown both while a poster loads and when it fails.
        options = ImageLoaderHolder.newOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder).build();
    }

    /**
     * Each cell's poster takes this size, in pixels.
     */
    public void setItemSize(int width, int height) {
        for (View cell : cells) {
            // Every cell takes the given width and wraps its own height.
            cell.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
            cell.findViewById(R.id.movie_poster).setLayoutParams(new LayoutParams(width, height));
        }
    }

    public void setData(List<Movie> row) {
        for (int i = 0; i < cells.length; i++) {
            if (i < row.size()) {
                cells[i].setVisibility(VISIBLE);
                MovieListAdapter.bindMovie(cells[i], row.get(i), options);
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space. A row of two movies
                // therefore keeps its cells under the same columns as a full row of three.
                cells[i].setVisibility(INVISIBLE);
            }
        }
    }
}
