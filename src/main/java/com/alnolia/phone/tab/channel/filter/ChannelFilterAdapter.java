/*
 * Keeps a flat list of movies plus the same movies grouped into rows of up to three, and shows one
 * row per list position in a FilterListItemView3Column. Every mutator that ends with a notify call
 * updates both lists together, so getCount, which counts rows, matches what getView draws. The
 * cell size and the placeholder image options are computed once in the constructor and reused for
 * every row.
 */
package com.alnolia.phone.tab.channel.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.recommend.GridSizeCalculator;
import com.alnolia.phone.widget.filter.FilterListItemView3Column;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道自定义筛选中的电影信息列表
 */
public class ChannelFilterAdapter extends BaseAdapter {

    private String channelTab;
    /**
     * Flat list used by getMovieCount, getItem and getItemId. It is the caller's list when one is
     * passed, so later appends also change that list.
     */
    private List<Movie> movies;
    /**
     * Rows of at most three movies built by groupIntoRows; getView draws one entry per list
     * position.
     */
    private List<List<Movie>> rows;
    private Context context;

    private LayoutInflater inflater;

    private int[] grid3Size = null;
    private int[] grid2Size = null;
    private GridSizeCalculator gridSizeCalculator;

    private DisplayImageOptions displayOptions;

    public ChannelFilterAdapter(Context context, List<Movie> movies) {
        this.inflater = LayoutInflater.from(context);
        if (movies != null) {
            this.movies = movies;
        } else {
            // A null argument becomes an empty list, so the mutators below can call clear and
            // addAll without null checks.
            this.movies = new ArrayList<Movie>();
        }
        this.rows = this.groupIntoRows(this.movies);
        this.context = context;

        gridSizeCalculator = new GridSizeCalculator(context);
        // Width and height of one cell in a three-column row. getView reads index 0 as the width
        // and index 1 as the height.
        grid3Size = gridSizeCalculator.calculateGridSize(R.dimen.tab_hot_listview_child_grid_3_width, R.dimen.tab_hot_listview_child_grid_3_height, 3);
        grid2Size = gridSizeCalculator.calculateGridSize(R.dimen.tab_hot_listview_child_grid_2_width, R.dimen.tab_hot_listview_child_grid_2_height, 2);

        // The same placeholder is shown while loading, for a missing URI and on failure.
        displayOptions = ImageLoaderHolder.newOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageForEmptyUri(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder)
                .build();
    }

    public int getMovieCount() {
        return this.movies.size();
    }

    /**
     * Cuts the list into rows of three, with a shorter last row for the remainder: 7 movies give
     * rows of 3, 3 and 1, and an empty list gives no rows. The column counter resets after each
     * row is closed.
     */
    public List<List<Movie>> groupIntoRows(List<Movie> movies) {
        List<List<Movie>> movieRows = new ArrayList<List<Movie>>();

        int moviesCount = movies.size();
        List<Movie> oneRow = new ArrayList<Movie>();
        int column = 0;
        for (int i = 0; i < moviesCount; i++) {
            oneRow.add(movies.get(i));
            column++;
            if (i == moviesCount - 1 || column == 3) {
                // row is full or the last movie has been reached
                movieRows.add(oneRow);
                oneRow = new ArrayList<Movie>();
                column = 0;
            }
        }

        return movieRows;
    }

    /**
     * Groups only the new batch, so a short last row from an earlier batch stays short: 5 then 4
     * movies give rows of 3, 2, 3 and 1. A null batch changes nothing, including channelTab.
     */
    public void appendMovies(List<Movie> movies, String channelInfo) {
        if (movies != null) {
            channelTab = channelInfo;
            this.movies.addAll(movies);
            this.rows.addAll(this.groupIntoRows(movies));
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces all content with the new list and redraws. A null list leaves the content as it
     * was.
     */
    public void setMovies(List<Movie> movies, String channelInfo) {
        if (movies != null) {
            channelTab = channelInfo;
            this.movies.clear();
            this.rows.clear();
            this.movies.addAll(movies);
            this.rows.addAll(this.groupIntoRows(movies));

            this.notifyDataSetChanged();
        }
    }

    /**
     * Performs the same replacement as setMovies: both lists are cleared, refilled and the view is
     * notified.
     */
    public void replaceMovies(List<Movie> movies, String channelInfo) {
        if (movies != null) {
            channelTab = channelInfo;
            this.movies.clear();
            this.rows.clear();
            this.movies.addAll(movies);
            this.rows.addAll(this.groupIntoRows(movies));
            this.notifyDataSetChanged();
        }
    }

    public void clearMovies() {
        if (this.movies != null && this.rows != null) {
            this.movies.clear();
            this.rows.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setChannelTab(String channelTab) {
        this.channelTab = channelTab;
    }

    /**
     * Empties both lists without calling notifyDataSetChanged, so an attached list view is not
     * told of the change.
     */
    public void clear() {
        if (movies.size() > 0) {
            this.movies.clear();
        }
        if (rows.size() > 0) {
            this.rows.clear();
        }
    }

    @Override
    public int getCount() {
        return this.rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Looks up the flat movie list by position, and returns null when the position is past its
        // end.
        Object object = null;
        if (position < this.movies.size()) {
            object = this.movies.get(position);
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        Movie movie = null;
        if (position < this.movies.size()) {
            movie = this.movies.get(position);
        }
        // Uses the movie's id when a movie exists at that position, otherwise the position itself,
        // so the id is never missing.
        return (movie != null) ? movie.id : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell = null;
        FilterListItemView3Column rowView;
        // A recycled view is cast straight to the row type, which holds because this adapter
        // creates no other view type.
        if (convertView == null) {
            rowView = new FilterListItemView3Column(context);
            cell = rowView;
        } else {
            rowView = (FilterListItemView3Column) convertView;
            cell = convertView;
        }

        // size of each cell in the three-column row
        rowView.setItemSize(this.grid3Size[0], this.grid3Size[1]);
        // Position indexes rows, not movies. Position 1 shows movies 3 to 5 of the flat list.
        rowView.setData(this.rows.get(position));

        return cell;
    }

}
