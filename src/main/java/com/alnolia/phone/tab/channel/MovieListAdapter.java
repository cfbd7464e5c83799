/*
 * Backs a poster grid with the adapter's own copy of a movie list, inflating or reusing
 * movie_grid_item cells and filling each through bindMovie, which other screens can call to fill
 * the same layout. All posters share one set of display options that shows the placeholder image
 * while loading and on failure.
 */
package com.alnolia.phone.tab.channel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of movie posters with their titles.
 */
public class MovieListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Movie> movies = new ArrayList<Movie>();
    private final DisplayImageOptions options;

    public MovieListAdapter(Context context) {
        this.context = context;
        options = ImageLoaderHolder.newOptionsBuilder()
                .showImageOnLoading(R.drawable.common_movie_place_holder)
                .showImageOnFail(R.drawable.common_movie_place_holder).build();
    }

    /**
     * Shows a copy of the movies of the channel type.
     */
    public void update(List<Movie> movies, String type) {
        // Copying means later changes to the caller's list show only after the next update call; a
        // null list makes addAll throw.
        this.movies.clear();
        this.movies.addAll(movies);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return movies.size();
    }

    @Override
    public Object getItem(int position) {
        return movies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the movie, not from its position in the grid.
        return movies.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is refilled in place, so bindMovie must set every field the cell shows.
        View view = convertView != null ? convertView : View.inflate(context, R.layout.movie_grid_item, null);
        bindMovie(view, movies.get(position), options);
        return view;
    }

    /**
     * Puts the movie's poster and title into a movie_grid_item view.
     */
    public static void bindMovie(View view, Movie movie, DisplayImageOptions options) {
        ((TextView) view.findViewById(R.id.movie_title)).setText(movie.title);
        ImageLoaderHolder.getImageLoader().displayImage(movie.poster, (ImageView) view.findViewById(R.id.movie_poster), options);
    }
}
