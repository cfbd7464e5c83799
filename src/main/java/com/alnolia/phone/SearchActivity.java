package com.alnolia.phone;

import android.os.Bundle;

/**
 * The search screen; this build has no search service, so it shows its title only.
 */
public class SearchActivity extends KankanToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCentralTitle("搜索");
    }
}
