package com.alnolia.phone.advertisement.util;

import android.os.AsyncTask;

import com.alnolia.phone.data.advertisement.Advertisement;

import java.util.HashMap;
import java.util.Map;

/**
 * The ads loaded ahead of their showing, the newest per place.
 */
public class AdCache {

    /** The place of the home list's ad. */
    public static final String POSITION_LIST = "列表";

    private static final AdCache instance = new AdCache();

    private final Map<String, Advertisement> ads = new HashMap<String, Advertisement>();

    public static AdCache getInstance() {
        return instance;
    }

    /**
     * Asks for the list ad off the main thread and keeps it.
     */
    public void preload() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Advertisement ad = AdvertisementManager.getInstance().getAdvertisement(null, null, POSITION_LIST);
                if (ad != null) {
                    put(ad);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized void put(Advertisement ad) {
        ads.put(ad.position, ad);
    }
}
