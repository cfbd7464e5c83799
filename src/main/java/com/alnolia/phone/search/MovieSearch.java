package com.alnolia.phone.search;

import android.app.Activity;

/**
 * The search view of a screen's toolbar. Searching happens in SearchActivity, so no screen holds a
 * search view or its suggestion cursor, and these calls find nothing to act on.
 */
public class MovieSearch {

    public MovieSearch(Activity activity) {
    }

    public void setSubmit(boolean submit) {
    }

    public void collapseSearchView() {
    }

    public void closeAdapterCursor() {
    }
}
