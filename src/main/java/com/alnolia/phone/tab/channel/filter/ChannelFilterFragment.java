/*
 * Shows a channel's movies under user-chosen filters. onCreate reads the channel tab argument and
 * builds the list URL and a FilterMovieLoader that reports to the handler. onActivityCreated loads
 * the channel's Category. That builds the filters array, fills two FilterViews and requests page
 * 1. The handler then fills the adapter, controls paging and sets the empty view. A change in
 * either FilterView replaces the filters, resets the page and reloads. The page number, the
 * filters and the loading flags are shared by the listeners, the handler and the collapsible
 * filter bar.
 */
package com.alnolia.phone.tab.channel.filter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.SearchActivity;
import com.alnolia.phone.image.ImageLoaderHolder;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.channel.ChannelDataManager;
import com.alnolia.phone.tab.channel.ChannelSessionHolder;
import com.alnolia.phone.util.KKToast;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.filter.FilterView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.xiangchao.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道筛选extends使用了自定义toolbar的fragment
 */
public class ChannelFilterFragment extends KankanToolbarBaseMenuFragment {

    /**
     * States that showEmptyStatus maps onto the empty view and the loading dialog.
     */
    public enum EmptyStatus {
        UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE
    }

    /**
     * Used both as the request code in ChannelFilterResultFragment.launch and as the result code
     * that screen sets. onActivityResult checks that both match it.
     */
    public static final int requestCode = 10001;

    // 频道标识
    private String channelTabInfo;
    /**
     * Set only after a category loads. loadMovies does nothing while it is null.
     */
    private Category category;
    /**
     * Orders filter at index 0 and the category's own filters after it. Either FilterView listener
     * replaces the whole array.
     */
    private Filter[] filters;
    private String channelName;
    private String categoryUrl;
    private CommonEmptyView emptyView;
    private ProgressDialog progressDialog;
    private ImageView moreImage;

    private XListView listView;
    private ChannelFilterAdapter adapter;
    /**
     * One-based page sent to the loader. Pulling to load more raises it, and a refresh or filter
     * change resets it to 1.
     */
    private int page = 1;
    /**
     * Set by the pull listener before a request and cleared after every handler message. The
     * handler uses it to choose between appending and replacing.
     */
    private boolean isLoadingMore;
    private boolean isRefreshing;
    private FilterMovieLoader movieLoader;

    private FilterView headerFilterView;
    private RelativeLayout filterLayout;
    private FilterView expandedFilterView;
    private LinearLayout filterTabsLayout;
    /**
     * Marks the tab strip as out of date. toggleFilterBar rebuilds the tabs only while it is true.
     */
    private boolean tabsDirty = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs fragment arguments holding the channel tab. The list URL and the loader's category
        // are both derived from it.
        channelTabInfo = getArguments().getString("channel_tab_info");
        categoryUrl = DataProxy.getCategoryMovieListUrl(channelTabInfo);
        if (channelName == null) {
            channelName = ChannelType.getName(channelTabInfo);
        }
        setCentralTitle(channelName);
        page = 1;
        // The loader reports results as messages to this fragment's handler.
        movieLoader = new FilterMovieLoader(handler);
        movieLoader.setCategory(channelTabInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_filter, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategory();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the pull listener stops a late pull from starting a load while the fragment is
        // torn down.
        if (listView != null) {
            listView.setXListViewListener(null);
        }
        cancelCategoryLoad();
        movieLoader.release();
        // With the loader's messages gone, showEmptyStatus no longer comes to dismiss the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ChannelSessionHolder.clear();
        // Drops queued loader results so handleMessage does not touch views after the fragment is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (ChannelDataManager.getInstance() != null) {
            ChannelDataManager.getInstance().cancelLoad();
        }
    }

    private void initViews(View view) {
        // contentView
        listView = (XListView) view.findViewById(R.id.channel_filter_xlistview);
        // Loading more stays off until a successful page shows that more pages exist, at which
        // point the handler enables it.
        listView.setmFilterViewEnable(false);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(pullListener);
        adapter = new ChannelFilterAdapter(getActivity(), new ArrayList<Movie>());
        listView.setAdapter(adapter);

        // header
        headerFilterView = new FilterView(getActivity());
        headerFilterView.setOnFilterChangedListener(headerFilterListener);
        // The header filter view scrolls with the list. The expanded filter view is in the
        // separate filter bar above it.
        listView.addHeaderView(headerFilterView);

        // filter bar
        expandedFilterView = new FilterView(getActivity());
        expandedFilterView.setOnFilterChangedListener(expandedFilterListener);
        filterLayout = (RelativeLayout) view.findViewById(R.id.channel_filter_layout);
        // Tapping the collapsed bar opens the full filter view.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterBar(true);
            }
        });
        filterTabsLayout = (LinearLayout) view.findViewById(R.id.channel_filter_tabs_layout);
        moreImage = (ImageView) view.findViewById(R.id.channel_filter_more);

        filterLayout.addView(expandedFilterView);
        // Starts collapsed. filters is still null here, so no tabs are built and tabsDirty stays
        // true for the first real rebuild.
        toggleFilterBar(false);

        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(), false, false) {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                // While one of the first three list positions is the top visible item, the header
                // filter view is near the top, so the floating bar is hidden. Scrolling further
                // down shows the bar.
                if (firstVisibleItem <= 2) {
                    filterLayout.setVisibility(View.GONE);
                } else {
                    filterLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Any change in scroll state closes an expanded filter bar. The switch cases below
                // do nothing.
                toggleFilterBar(false);
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }
        });

        // empty view
        emptyView = (CommonEmptyView) view.findViewById(R.id.channel_filter_empty_view);
        // Retrying reloads the category first, which rebuilds the filters before movies are
        // requested again.
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCategory();
            }
        });

        // loading dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在加载...");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the loading dialog leaves the screen rather than just hiding the
                // dialog.
                getActivity().onBackPressed();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_drawable_animation));
    }

    private void loadCategory() {
        ChannelDataManager.getInstance().loadCategory(channelTabInfo, new ChannelDataManager.OnCategoryLoadListener() {
            @Override
            public void onLoadStart() {
                showEmptyStatus(EmptyStatus.LOADING);
            }

            @Override
            public void onCategoryLoaded(Category c) {
                // The result is used only while the fragment is still attached to an activity. The
                // category is then read back from the manager rather than taken from the callback
                // argument.
                if (c != null && isAdded() && getActivity() != null) {
                    category = ChannelDataManager.getInstance().getCategory();
                    applyCategoryFilters(category);
                    headerFilterView.setFilterData(filters);
                    expandedFilterView.setFilterData(filters);
                    loadMovies();
                } else {
                    showEmptyStatus(EmptyStatus.LOAD_FAILED);
                }
            }
        });
    }

    private void cancelCategoryLoad() {
        ChannelDataManager.getInstance().cancelLoad();
    }

    private void loadMovies() {
        if (category != null) {
            // The dialog shown here is dismissed by showEmptyStatus, which every handler result
            // path calls.
            progressDialog.show();
            // The page index has to be set before reload, since reload sends the request.
            movieLoader.setPageIndex(page);
            movieLoader.reload(categoryUrl, filters);
        }
    }

    /**
     * Rebuilds the array with one more slot than the category's filters: an orders filter plus 3
     * filters gives 4 entries. If orders or filters is null, the field keeps its previous value.
     */
    private void applyCategoryFilters(Category category) {
        if (category != null && category.orders != null && category.filters != null) {
            filters = new Filter[category.filters.length + 1];
            filters[0] = category.orders;
            for (int i = 0; i < category.filters.length; i++) {
                filters[i + 1] = category.filters[i];
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The pull indicators are stopped first, whatever the result turns out to be.
            if (isRefreshing) {
                listView.stopRefresh();
            }
            if (isLoadingMore) {
                listView.stopLoadMore();
            }

            // MSG_LOADED means success. MSG_FAILED is a failure whose arg1 is RESULT_ERROR (fetch
            // failed) or RESULT_EMPTY (no movies).
            if (msg.what == FilterMovieLoader.MSG_LOADED) {
                showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
                List<Movie> movies = movieLoader.getMovies();
                if (movies != null && movies.size() > 0) {
                    // A load-more page is appended after the existing rows. Any other load
                    // replaces the list.
                    if (isLoadingMore) {
                        adapter.appendMovies(movies, channelTabInfo);
                    } else {
                        adapter.setMovies(movies, channelTabInfo);
                    }
                    listView.setVisibility(View.VISIBLE);
                    // Loading more is enabled only while pages remain: with 5 total pages it stays
                    // on up to page 4 and turns off at page 5.
                    if (movieLoader.getTotalPages() <= page) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                }
            } else if (FilterMovieLoader.MSG_FAILED == msg.what) {
                if (FilterMovieLoader.RESULT_ERROR == msg.arg1) { // 数据获取失败
                    if (isLoadingMore) {
                        KKToast.showText(getResources().getString(R.string.channel_failed_to_get_movies), Toast.LENGTH_SHORT);
                        // Undoes the increment from onLoadMore, so after page 3 fails the page
                        // goes back to 2 and the next pull asks for 3 again.
                        if (page > 1) {
                            page--;
                        }
                    } else {
                        // A failed first page or refresh replaces the list with the failure view
                        // and its retry button.
                        showEmptyStatus(ChannelFilterFragment.EmptyStatus.LOAD_FAILED);
                        listView.setVisibility(View.INVISIBLE);
                        filterLayout.setVisibility(View.GONE);
                    }
                } else if (FilterMovieLoader.RESULT_EMPTY == msg.arg1) {
                    showEmptyStatus(ChannelFilterFragment.EmptyStatus.NOT_FOUND_MOVIE);
                    listView.setVisibility(View.VISIBLE);
                    filterLayout.setVisibility(View.GONE);
                    // An empty result also removes the earlier rows and stops paging.
                    adapter.clearMovies();
                    listView.setPullLoadEnable(false);
                }
            }
            // Both flags are cleared after every message, so each pull covers exactly one result.
            isLoadingMore = false;
            isRefreshing = false;
        }
    };

    private XListView.XListViewListener pullListener = new XListView.XListViewListener() {
        @Override
        public void onPullRefresh() {
            // A refresh reloads the category, which rebuilds the filters from it, and then
            // requests page 1.
            isRefreshing = true;
            page = 1;
            loadCategory();
        }

        @Override
        public void onLoadMore() {
            isLoadingMore = true;
            // The page is advanced before the request is made. A RESULT_ERROR failure rolls it back.
            page++;
            loadMovies();
        }

        @Override
        public void onScrollStateUpdate(boolean b) {
        }
    };

    private FilterView.OnFilterChangedListener headerFilterListener = new FilterView.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(Filter[] filters) {
            // The expanded view is not updated here. tabsDirty makes the next toggleFilterBar call
            // rebuild the tabs and pass these filters to it.
            ChannelFilterFragment.this.filters = filters;
            page = 1;
            tabsDirty = true;
            loadMovies();
        }
    };

    private FilterView.OnFilterChangedListener expandedFilterListener = new FilterView.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(Filter[] filters) {
            ChannelFilterFragment.this.filters = filters;
            // Copies the choice into the header view so both filter views show the same selection.
            headerFilterView.setFilterData(filters);
            page = 1;
            tabsDirty = true;
            loadMovies();
        }
    };

    private void showEmptyStatus(EmptyStatus status) {
        // Every status dismisses the loading dialog first.
        progressDialog.dismiss();
        switch (status) {
            case UNKNOWN_STATE:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetState();
                emptyView.hideLoading();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case LOADING:
                // The loading state is shown in the empty view only while the list is visible.
                if (listView.getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.resetState();
                    emptyView.showLoading();
                }
                break;
            case LOAD_FAILED:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetState();
                emptyView.hideLoading();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case LOAD_SUCCESS:
                emptyView.hideAll();
                emptyView.setVisibility(View.GONE);
                break;
            case NOT_FOUND_MOVIE:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetState();
                emptyView.hideLoading();
                // Has no retry button, since retrying would only repeat the same query.
                emptyView.setTopText("无相关影片");
                emptyView.setBottomText(null);
                emptyView.hideRefreshButton();
                break;
        }
    }

    private void toggleFilterBar(boolean expanded) {
        if (expanded) {
            expandedFilterView.setVisibility(View.VISIBLE);
            moreImage.setVisibility(View.GONE);
            filterTabsLayout.setVisibility(View.GONE);
        } else {
            expandedFilterView.setVisibility(View.GONE);
            moreImage.setVisibility(View.VISIBLE);
            filterTabsLayout.setVisibility(View.VISIBLE);
        }

        // The tabs list each filter's selected label, leaving out empty labels and "全部". tabsDirty
        // is cleared only once filters exist. The expanded view gets the current filters whenever
        // the tabs are rebuilt.
        if (tabsDirty) {
            filterTabsLayout.removeAllViews();
            if (filters != null) {
                for (Filter filter : filters) {
                    String name = filter.getSelectedValue().label;
                    if (!TextUtils.isEmpty(name) && !name.equals("全部")) {
                        TextView tab = createFilterTab(name);
                        filterTabsLayout.addView(tab);
                    }
                }
                tabsDirty = false;
            }
            expandedFilterView.setFilterData(filters);
        }
    }

    private TextView createFilterTab(String name) {
        Resources res = getResources();
        TextView tab = new TextView(getActivity());
        // The tab height, right margin and side padding come from dimension resources. The text
        // size of 12 is in scaled pixels.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) res.getDimension(R.dimen.filter_view_tabs_height));
        p.setMargins(0, 0, (int) res.getDimension(R.dimen.filter_view_tabs_margin_right), 0);
        tab.setLayoutParams(p);
        tab.setText(name);
        tab.setBackgroundResource(R.drawable.filter_view_tab_bg);
        tab.setTextColor(res.getColor(R.color.filter_text_color_normal));
        tab.setTextSize(12);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding((int) res.getDimension(R.dimen.filter_view_tabs_padding_hor), 0,
                (int) res.getDimension(R.dimen.filter_view_tabs_padding_hor), 0);
        return tab;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.action_filter_result:
                // Passes the loaded category to the result screen. That screen is started for a
                // result using requestCode.
                ChannelFilterResultFragment.launch(getActivity(), channelTabInfo, categoryUrl, category);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is passed to the superclass only when both the request and result codes equal
        // requestCode. All other results are ignored.
        if (requestCode == ChannelFilterFragment.requestCode && resultCode == ChannelFilterFragment.requestCode) {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }
}
