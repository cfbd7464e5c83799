package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.xiangchao.kankan.R;

/**
 * A line of poster pages that can roll on to the next page by itself.
 */
public class RecommendPosterView_line extends LinearLayout {

    private static final long ROLL_INTERVAL = 4000;

    private final ViewPager pager;
    private boolean autoRolling;
    private boolean rolling;

    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = pager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount());
            }
            postDelayed(this, ROLL_INTERVAL);
        }
    };

    public RecommendPosterView_line(Context context) {
        super(context);
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.recommend_poster_height)));
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * Whether rolling may run; turning it off does not stop a running roll, pauseRolling does.
     */
    public void setAutoRolling(boolean autoRolling) {
        this.autoRolling = autoRolling;
    }

    /**
     * Rolls on a full interval from now.
     */
    public void startRolling() {
        pauseRolling();
        resumeRolling();
    }

    /**
     * Rolls on unless it already does, when rolling may run.
     */
    public void resumeRolling() {
        if (autoRolling && !rolling) {
            rolling = true;
            postDelayed(roll, ROLL_INTERVAL);
        }
    }

    public void pauseRolling() {
        rolling = false;
        removeCallbacks(roll);
    }

    public void release() {
        autoRolling = false;
        pauseRolling();
    }
}
