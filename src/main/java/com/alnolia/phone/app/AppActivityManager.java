/*
 * A process-wide list of activities, shared through getInstance, to which callers add and remove
 * activities by hand.
 */
package com.alnolia.phone.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities in the order they were created.
 */
public class AppActivityManager {

    private static final AppActivityManager instance = new AppActivityManager();

    private final List<Activity> activities = new ArrayList<Activity>();

    public static AppActivityManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removes the first equal entry only and ignores an activity that is not listed.
        activities.remove(activity);
    }
}
