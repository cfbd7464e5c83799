package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alnolia.phone.widget.xlistview.XListView;
import com.xiangchao.kankan.R;

/**
 * The list of the home and channel pages: an XListView with an optional filter row at its top.
 */
public class XRecommendListView extends XListView {

    private TextView filterView;

    public XRecommendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the header views follow a pull; this list draws no pull motion, so they stay put
     * either way.
     */
    public void setHeaderViewsScrollable(boolean scrollable) {
    }

    /**
     * Adds the 筛选 row at the list's top once; a tap on it goes to the listener.
     */
    public void setFilterViewClickListener(OnClickListener listener) {
        if (filterView == null) {
            filterView = (TextView) inflate(getContext(), R.layout.recommend_section_title, null);
            filterView.setText(R.string.recommend_filter);
            filterView.setTextColor(getResources().getColor(R.color.filter_text_color_normal));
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
