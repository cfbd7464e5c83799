package com.alnolia.phone;

import android.os.Bundle;
import android.widget.TextView;

/**
 * A movie's detail screen; this build has no detail service, so it shows what it was handed.
 */
public class DetailActivity extends KankanActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(extras.getString("title") + "\n影片 " + extras.getInt("id") + "  类型 " + extras.getInt("type")
                + "\n来自 " + extras.getString(UMengEventUtil.KEY_SECTION));
        setContentView(text);
    }
}
