/*
 * Adds a text row under the parent's pager that stays hidden until setLiveView gets a live entry.
 * It then shows that entry's title through the recommend_live string, and a tap opens the entry's
 * detail.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alnolia.phone.tab.recommend.adapter.RecommendAdapter;
import com.alnolia.phone.tab.recommend.info.InfoTopBlock;
import com.xiangchao.kankan.R;

/**
 * The home page's poster line with the live entry under it.
 */
public class RecommendPosterView_line_live extends RecommendPosterView_line {

    private final TextView liveView;

    public RecommendPosterView_line_live(Context context) {
        super(context);
        // Inflated with no parent; addView below attaches it and gives it its layout params.
        liveView = (TextView) inflate(context, R.layout.recommend_section_title, null);
        liveView.setVisibility(GONE);
        // Added after the pager that the super constructor placed, so the vertical layout puts it
        // below the pager.
        addView(liveView);
    }

    /**
     * Shows the live movie, which a tap opens; null hides the entry.
     */
    public void setLiveView(final InfoTopBlock live) {
        liveView.setVisibility(live == null ? GONE : VISIBLE);
        if (live != null) {
            liveView.setText(getContext().getString(R.string.recommend_live, live.title));
            // Each call replaces the earlier listener. When hidden, the row keeps its old
            // listener, but a GONE view gets no taps.
            liveView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecommendAdapter.openDetail(getContext(), live.movieid, live.type, live.title, "直播");
                }
            });
        }
    }
}
