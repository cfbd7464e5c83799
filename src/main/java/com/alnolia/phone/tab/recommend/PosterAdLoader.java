package com.alnolia.phone.tab.recommend;

import android.os.AsyncTask;

import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.data.advertisement.Advertisement;

/**
 * Loads the two ads of the home poster off the main thread and hands them, on the main thread, to
 * the callback set at that time; a cleared callback drops a late result.
 */
public class PosterAdLoader {

    public interface PosterAdLoadCallback {
        void onStart();

        /** Either ad is null when its place has none. */
        void onComplete(Advertisement ad1, Advertisement ad2);
    }

    private static final PosterAdLoader instance = new PosterAdLoader();

    private PosterAdLoadCallback callback;

    public static PosterAdLoader getInstance() {
        return instance;
    }

    public void setCallback(PosterAdLoadCallback callback) {
        this.callback = callback;
    }

    public void load(PosterAdLoadCallback callback) {
        setCallback(callback);
        callback.onStart();
        new AsyncTask<Void, Void, Advertisement[]>() {
            @Override
            protected Advertisement[] doInBackground(Void... params) {
                AdvertisementManager manager = AdvertisementManager.getInstance();
                return new Advertisement[]{manager.getAdvertisement(null, "首页", "轮播1"),
                        manager.getAdvertisement(null, "首页", "轮播2")};
            }

            @Override
            protected void onPostExecute(Advertisement[] ads) {
                if (PosterAdLoader.this.callback != null) {
                    PosterAdLoader.this.callback.onComplete(ads[0], ads[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
