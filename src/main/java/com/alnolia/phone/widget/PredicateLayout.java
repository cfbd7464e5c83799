/*
 * Arranges its children into rows by running the same walk twice. During measuring, place measures
 * each child and returns the total height. During layout, it reads those measured sizes and
 * positions the children. Both passes share one wrap rule, so they break rows at the same children
 * as long as the width does not change.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when one does not fit.
 */
public class PredicateLayout extends ViewGroup {

    public PredicateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The measured width is always the full size from the spec. The height is the rows' total,
        // limited by whatever the parent allows.
        int height = place(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs the walk again with the width actually given, so rows break as they did in
        // onMeasure when that width matches.
        place(r - l, true);
    }

    /**
     * Measures, and lays out when asked, the children in rows within the width; returns the
     * height they take.
     */
    private int place(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (!layout) {
                // Each child may be as wide as the whole layout and as tall as it likes. The
                // layout pass skips this and reuses these sizes.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int w = child.getMeasuredWidth();
            // A row wraps only if it already holds a child. Example: width 300, no padding, three
            // children 120 wide. The third starts at x 240, and 240 + 120 > 300, so it moves to a
            // new row. A child wider than the row still gets a row of its own instead of wrapping
            // forever.
            if (x + w > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + child.getMeasuredHeight());
            }
            x += w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here because only the earlier rows were counted into y.
        return y + rowHeight + getPaddingBottom();
    }
}
