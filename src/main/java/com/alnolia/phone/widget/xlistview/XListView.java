package com.alnolia.phone.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiangchao.kankan.R;

/**
 * A list that asks its listener for more when it is pulled up past its end (or its footer is
 * tapped), and for a refresh when it is pulled down at its top.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onPullRefresh();

        void onLoadMore();

        /**
         * With the filter view enabled, tells on each scroll whether the list's first row is
         * scrolled out of sight.
         */
        void onScrollStateUpdate(boolean isHiddenState);
    }

    /** How far a pull at the top must go to refresh, in pixels. */
    private static final int PULL_DISTANCE = 120;

    private final TextView footer;
    private XListViewListener listener;
    private OnScrollListener scrollListener;
    private boolean pullLoadEnable;
    private boolean pullRefreshEnable = true;
    private boolean filterViewEnable;
    private boolean loadingMore;
    private boolean refreshing;
    private float downY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = (TextView) inflate(context, R.layout.xlistview_footer, null);
        footer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
        footer.setVisibility(GONE);
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setmFilterViewEnable(boolean enable) {
        filterViewEnable = enable;
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void stopLoadMore() {
        loadingMore = false;
        footer.setText(R.string.xlistview_footer_more);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loadingMore && listener != null) {
            loadingMore = true;
            footer.setText(R.string.xlistview_footer_loading);
            listener.onLoadMore();
        }
    }

    /**
     * Sees each touch before a row's clickable child can take it, so a pull counts wherever it
     * starts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (pullRefreshEnable && downY >= 0 && ev.getY() - downY > PULL_DISTANCE && !refreshing
                    && listener != null) {
                refreshing = true;
                listener.onPullRefresh();
            }
            downY = -1;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (filterViewEnable && listener != null) {
            listener.onScrollStateUpdate(firstVisibleItem > 0);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
