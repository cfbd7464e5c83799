/*
 * Rebuilds its content on every refresh, first at construction, from the newest play records. It
 * shows a section title and one text line per record, and hides itself when there are none.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.xiangchao.kankan.R;

import java.util.List;

/**
 * The home page's play-record row: the newest plays under a title, nothing when there is none.
 */
public class RecommendPlayRecordView extends LinearLayout {

    /**
     * How many records findNewest is asked for. The row never shows more than this.
     */
    private static final int COUNT = 3;

    public RecommendPlayRecordView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        refresh();
    }

    public void refresh() {
        // Clearing first stops each refresh from stacking its lines under the previous ones.
        removeAllViews();
        List<PlayRecord> records = new PlayRecordDao().findNewest(COUNT);
        setVisibility(records.isEmpty() ? GONE : VISIBLE);
        if (!records.isEmpty()) {
            // Inflating with this as root attaches the title. Since the view was just emptied, the
            // title sits at child 0, which the next line relies on.
            inflate(getContext(), R.layout.recommend_section_title, this);
            ((TextView) getChildAt(0)).setText(R.string.recommend_play_record);
        }
        for (PlayRecord record : records) {
            // With a null root the line is not attached, so it has to be added explicitly.
            TextView title = (TextView) inflate(getContext(), android.R.layout.simple_list_item_1, null);
            title.setText(record.title);
            addView(title);
        }
    }
}
