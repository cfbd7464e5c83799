/*
 * Fetches a channel's category (its sort orders and filters) on a background pool, then on the
 * main thread stores a loaded one in ChannelSessionHolder before telling the listener. The single
 * shared instance keeps at most one running task. getCategory reads back whatever the holder last
 * stored.
 */
package com.alnolia.phone.tab.channel;

import android.os.AsyncTask;

import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.google.gson.reflect.TypeToken;

/**
 * Loads a channel's sort orders and filters.
 */
public class ChannelDataManager {

    private static final String CATEGORY_URL = "https://video-api.example/content/category?channel=";

    public interface OnCategoryLoadListener {
        void onLoadStart();

        /** category is null when the request failed. */
        void onCategoryLoaded(Category category);
    }

    private static final ChannelDataManager instance = new ChannelDataManager();

    private AsyncTask<Void, Void, Category> task;

    public static ChannelDataManager getInstance() {
        return instance;
    }

    public Category getCategory() {
        return ChannelSessionHolder.getCategory();
    }

    public void loadCategory(final String channel, final OnCategoryLoadListener listener) {
        // Cancelling first stops an older, slower response from overwriting the holder or reaching
        // its listener after the newer request, because a cancelled AsyncTask skips onPostExecute.
        cancelLoad();
        listener.onLoadStart();
        task = new AsyncTask<Void, Void, Category>() {
            @Override
            protected Category doInBackground(Void... params) {
                return (Category) URLLoader.getInstance().loadObject(CATEGORY_URL + channel,
                        new TypeToken<Response<Category>>() {
                        }.getType());
            }

            @Override
            protected void onPostExecute(Category category) {
                // A failed load keeps the previous category in the holder, but the listener still
                // hears null.
                if (category != null) {
                    ChannelSessionHolder.setCategory(category);
                }
                listener.onCategoryLoaded(category);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelLoad() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
}
