/*
 * Builds one horizontally scrolling row of value labels per filter from the array setFilterData
 * receives. Any filter without a selection first gets its default value. A click on a value
 * selects it in its filter, rebuilds every row from the same array so the highlights move, and
 * then passes the whole array to the listener.
 */
package com.alnolia.phone.widget.filter;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.phone.data.Filter;
import com.xiangchao.kankan.R;

/**
 * One row per filter with its values; the chosen value of each row stands out, and choosing
 * another one reports all filters.
 */
public class FilterView extends LinearLayout {

    public interface OnFilterChangedListener {
        void onFilterChanged(Filter[] filters);
    }

    private OnFilterChangedListener listener;
    private Filter[] filters;

    public FilterView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * A filter without a chosen value gets its default one.
     */
    public void setFilterData(Filter[] filters) {
        // The array is kept so a click can rebuild all rows and report every filter, not just the
        // one clicked.
        this.filters = filters;
        removeAllViews();
        // With null the view is left empty, and a later click has no rows to act on.
        if (filters == null) {
            return;
        }
        for (Filter filter : filters) {
            // The loop does not stop at the first default, so with several defaults the last one
            // is selected. With none, the selection stays null and no label is highlighted.
            if (filter.getSelectedValue() == null) {
                for (Filter.NamedValue value : filter.values) {
                    if (value.defaults) {
                        filter.setSelectedValue(value);
                    }
                }
            }
            // Each filter's values share a single line that scrolls sideways instead of wrapping.
            HorizontalScrollView scroll = new HorizontalScrollView(getContext());
            LinearLayout row = new LinearLayout(getContext());
            for (Filter.NamedValue value : filter.values) {
                row.addView(createValueView(filter, value));
            }
            scroll.addView(row);
            addView(scroll);
        }
    }

    private TextView createValueView(final Filter filter, final Filter.NamedValue value) {
        TextView view = (TextView) inflate(getContext(), R.layout.filter_value_item, null);
        view.setText(value.label);
        // The match is by identity, so only the very value object stored in the filter is
        // highlighted.
        view.setSelected(value == filter.getSelectedValue());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is stored on the filter object itself, so it also persists in the
                // array the caller passed in.
                filter.setSelectedValue(value);
                // Rebuilding replaces every label, including the one clicked. A click on the
                // already selected value still rebuilds and reports.
                setFilterData(filters);
                if (listener != null) {
                    // The listener is called after the rebuild, so it sees the new selection both
                    // in the array and on screen.
                    listener.onFilterChanged(filters);
                }
            }
        });
        return view;
    }
}
