package com.alnolia.phone.tab.recommend;

import android.os.AsyncTask;

import com.alnolia.phone.advertisement.util.AdCache;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.data.advertisement.Advertisement;

/**
 * Loads the home list's ad off the main thread and hands it, on the main thread, to the callback
 * set at that time; a cleared callback drops a late result.
 */
public class AdvertisementLoader {

    public interface AdLoadCallback {
        void onStart();

        /** ad is null when there is none. */
        void onComplete(Advertisement ad);
    }

    private static final AdvertisementLoader instance = new AdvertisementLoader();

    private AdLoadCallback callback;

    public static AdvertisementLoader getInstance() {
        return instance;
    }

    public void setCallback(AdLoadCallback callback) {
        this.callback = callback;
    }

    public void load(AdLoadCallback callback) {
        setCallback(callback);
        callback.onStart();
        new AsyncTask<Void, Void, Advertisement>() {
            @Override
            protected Advertisement doInBackground(Void... params) {
                return AdvertisementManager.getInstance().getAdvertisement(null, "首页", AdCache.POSITION_LIST);
            }

            @Override
            protected void onPostExecute(Advertisement ad) {
                if (AdvertisementLoader.this.callback != null) {
                    AdvertisementLoader.this.callback.onComplete(ad);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
