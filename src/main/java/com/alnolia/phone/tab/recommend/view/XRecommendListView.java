package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alnolia.phone.widget.xlistview.XListView;
import com.xiangchao.kankan.R;

/**
 * The list of the home and channel pages: an XListView whose header views can keep drags for
 * themselves, with an optional filter row at its top.
 */
public class XRecommendListView extends XListView {

    private boolean headerViewsScrollable = true;
    private boolean dragOnHeader;
    private TextView filterView;

    public XRecommendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With false, a drag that starts on a header view (the poster) is left to it and does not
     * scroll the list.
     */
    public void setHeaderViewsScrollable(boolean scrollable) {
        headerViewsScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            dragOnHeader = !headerViewsScrollable && position != INVALID_POSITION
                    && position < getHeaderViewsCount();
        }
        return !dragOnHeader && super.onInterceptTouchEvent(ev);
    }

    /**
     * Adds the 筛选 row at the list's top once; a tap on it goes to the listener.
     */
    public void setFilterViewClickListener(OnClickListener listener) {
        if (filterView == null) {
            filterView = (TextView) inflate(getContext(), R.layout.recommend_section_title, null);
            filterView.setText(R.string.recommend_filter);
            addHeaderView(filterView);
        }
        filterView.setOnClickListener(listener);
    }

    public void releasePullRefresh() {
        setPullRefreshEnable(false);
    }

    public void releasePullLoad() {
        setPullLoadEnable(false);
    }
}
