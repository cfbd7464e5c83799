/*
 * Shows one channel's movies in a grid that a FilterMovieLoader fills, with a notice line for the
 * empty and failed cases. The owner calls setChannelData to build the filter array, then loadData
 * to restart the loader at page 1 with that url and filters. loadData needs onCreateView to have
 * run first, since the loader is created there. The loader reports back through the handler, and
 * onDestroy releases it.
 */
package com.alnolia.phone.tab.channel.content;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.tab.channel.MovieListAdapter;
import com.alnolia.phone.tab.channel.filter.FilterMovieLoader;
import com.xiangchao.kankan.R;

/**
 * A channel's movies as one grid page, loaded with the chosen filters of a category.
 */
public class BaseChannelMovieInfoFragment extends Fragment {

    private static final int PAGE_SIZE = 30;

    private String channelTab;
    private String url;
    private Filter[] filters;
    private FilterMovieLoader loader;
    private MovieListAdapter adapter;
    private TextView notice;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FilterMovieLoader.MSG_LOADED) {
                notice.setVisibility(View.GONE);
                // On success the loader pushes its data into the adapter itself, so only the
                // notice is hidden here.
                loader.notifyAdapter(channelTab);
            } else {
                notice.setVisibility(View.VISIBLE);
                // arg1 tells an empty result from a failure; either way the grid is reset to
                // whatever movies the loader still holds.
                notice.setText(msg.arg1 == FilterMovieLoader.RESULT_EMPTY ? "无相关影片"
                        : getString(R.string.channel_failed_to_get_movies));
                adapter.update(loader.getMovies(), channelTab);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_movie_info, container, false);
        notice = (TextView) view.findViewById(R.id.channel_movie_notice);
        adapter = new MovieListAdapter(getActivity());
        ((GridView) view.findViewById(R.id.channel_movie_grid)).setAdapter(adapter);
        loader = new FilterMovieLoader(adapter, handler);
        loader.setPageSize(PAGE_SIZE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.release();
    }

    /**
     * With filtered set, the category's sort order and filters narrow the list, the sort first.
     */
    public void setChannelData(String channelTab, String url, Category category, boolean filtered) {
        this.channelTab = channelTab;
        this.url = url;
        // Filters are reset on each call, so an unfiltered call or a category lacking orders or
        // filters loads the plain list.
        filters = null;
        if (filtered && category != null && category.orders != null && category.filters != null) {
            // For example, a category with 3 filters gives an array of 4: the orders at index 0,
            // then the filters at indexes 1 to 3.
            filters = new Filter[category.filters.length + 1];
            filters[0] = category.orders;
            System.arraycopy(category.filters, 0, filters, 1, category.filters.length);
        }
    }

    public void loadData() {
        loader.setCategory(channelTab);
        loader.setPageIndex(1);
        loader.reload(url, filters);
    }
}
