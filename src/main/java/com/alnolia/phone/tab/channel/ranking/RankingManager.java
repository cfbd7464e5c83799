/*
 * Fetches all ranking categories and their lists in one request on a background pool, keeping the
 * last successful result in the single shared instance. getCategories and getRankList read that
 * result, so they give an empty list or null until a load has succeeded. A failed load leaves the
 * older result in place. A cancelled task never reports, because AsyncTask skips onPostExecute
 * after cancel.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.os.AsyncTask;

import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

/**
 * Loads the rankings and keeps the last ones that loaded.
 */
public class RankingManager {

    private static final String RANKINGS_URL = "https://video-api.example/content/rankings";

    public static class RankingCategory {
        public String type;
        public String title;
    }

    public interface RankingCallback {
        void onLoading();

        /** rankingInfo is null when the request failed. */
        void onLoaded(RankingInfo rankingInfo);
    }

    private static final RankingManager instance = new RankingManager();

    private RankingInfo rankingInfo;
    private AsyncTask<Void, Void, RankingInfo> task;

    public static RankingManager getInstance() {
        return instance;
    }

    public List<RankingCategory> getCategories() {
        // The empty list from Collections is immutable, so callers must not add to it.
        return rankingInfo == null ? Collections.<RankingCategory>emptyList() : rankingInfo.categories;
    }

    public List<RankingInfo.RankList> getRankList(String type) {
        // Null either before any successful load or when lists has no entry for the type.
        return rankingInfo == null ? null : rankingInfo.lists.get(type);
    }

    /**
     * Only the newest request reports; starting one cancels the one before.
     */
    public void requestRankings(final RankingCallback callback) {
        cancelRequest();
        callback.onLoading();
        task = new AsyncTask<Void, Void, RankingInfo>() {
            @Override
            protected RankingInfo doInBackground(Void... params) {
                return (RankingInfo) URLLoader.getInstance().loadObject(RANKINGS_URL,
                        new TypeToken<Response<RankingInfo>>() {
                        }.getType());
            }

            @Override
            protected void onPostExecute(RankingInfo result) {
                if (result != null) {
                    rankingInfo = result;
                }
                callback.onLoaded(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelRequest() {
        if (task != null) {
            task.cancel(true);
            // Clearing the field lets the next call see that no task is running.
            task = null;
        }
    }
}
