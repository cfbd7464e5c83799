package com.alnolia.phone.pay.util;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Response;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.data.UserPayExchange;
import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.data.pay.VipProduct;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.google.gson.reflect.TypeToken;

/**
 * The pay service: VIP prices, a movie's product and orders. Blocks, so call it off the main
 * thread; the user-bound calls give null when signed out.
 */
public class PayDataManager {

    private static final String PAY_API = "https://video-api.example/pay/";

    private static final PayDataManager instance = new PayDataManager();

    public static PayDataManager getInstance() {
        return instance;
    }

    public VipPriceList getVipPriceList() {
        return (VipPriceList) URLLoader.getInstance().loadObject(PAY_API + "vip_prices",
                new TypeToken<Response<VipPriceList>>() {
                }.getType());
    }

    public VipProduct getVipProduct(String productId) {
        User user = UserManager.getInstance().getUser();
        return user == null ? null : (VipProduct) URLLoader.getInstance().loadObject(PAY_API + "product?productid="
                + productId + "&" + DataProxy.userParams(user), new TypeToken<Response<VipProduct>>() {
        }.getType());
    }

    /**
     * Orders the product for the signed-in user; from is the page type that asked.
     */
    public UserPayExchange pay(String product, int from) {
        User user = UserManager.getInstance().getUser();
        return user == null ? null : (UserPayExchange) URLLoader.getInstance().loadObject(PAY_API + "order", "product="
                + product + "&from=" + from + "&" + DataProxy.userParams(user), new TypeToken<Response<UserPayExchange>>() {
        }.getType());
    }
}
