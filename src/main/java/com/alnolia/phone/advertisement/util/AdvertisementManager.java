package com.alnolia.phone.advertisement.util;

import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.request.MReqeust;
import com.alnolia.phone.user.UserManager;
import com.google.gson.reflect.TypeToken;

/**
 * Asks the ad service for the ad of a place.
 */
public class AdvertisementManager {

    private static final String AD_URL = "https://api.videoapp.example/ad/get?";

    private static final AdvertisementManager instance = new AdvertisementManager();

    public static AdvertisementManager getInstance() {
        return instance;
    }

    /**
     * Blocks, so call it off the main thread. Null when the place has no ad, the request fails or
     * the signed-in user is a video VIP, who sees no ads.
     */
    public Advertisement getAdvertisement(String movieId, String channel, String position) {
        VipInfo vipInfo = UserTokenProvider.getInstance().getVipInfo(UserManager.getInstance().getUser());
        if (vipInfo != null && vipInfo.isVideoVip()) {
            return null;
        }
        MReqeust request = new MReqeust();
        request.addParam("movieid", movieId);
        request.addParam("channel", channel);
        request.addParam("position", position);
        return (Advertisement) URLLoader.getInstance().loadObject(AD_URL + request.getQuery(),
                new TypeToken<Response<Advertisement>>() {
                }.getType());
    }
}
