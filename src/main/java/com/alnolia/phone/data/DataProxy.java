package com.alnolia.phone.data;

import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.user.User;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The content API's movie lists, and a user's VIP info, tickets and exchanges.
 */
public class DataProxy {

    private static final String API = "https://video-api.example/content/";
    private static final String USER_API = "https://video-api.example/";

    private static final DataProxy instance = new DataProxy();

    public static DataProxy getInstance() {
        return instance;
    }

    /**
     * The URL of a channel's movie list, to which getMoviesByFilter adds filters and paging.
     */
    public static String getCategoryMovieListUrl(String channel) {
        return API + ("vip".equals(channel) ? "vip_movies" : "movies") + "?channel=" + channel;
    }

    /**
     * One page of the list at url with each filter's chosen value, such as sort=hot&area=美国.
     */
    public MovieList getMoviesByFilter(String url, Filter[] filters, int pageIndex, int pageSize) {
        StringBuilder builder = new StringBuilder(url);
        if (filters != null) {
            for (Filter filter : filters) {
                if (filter != null && filter.getSelectedValue() != null) {
                    builder.append('&').append(filter.name).append('=').append(encode(filter.getSelectedValue().value));
                }
            }
        }
        builder.append("&page=").append(pageIndex).append("&size=").append(pageSize);
        return (MovieList) URLLoader.getInstance().loadObject(builder.toString(),
                new TypeToken<Response<MovieList>>() {
                }.getType());
    }

    /**
     * The VIP list answers a page of items and its total count only; vipOnly leaves out the free
     * movies.
     */
    public MovieList getVipMoviesByFilter(String url, Filter[] filters, int pageIndex, int pageSize, boolean vipOnly) {
        return getMoviesByFilter(url + "&vip_only=" + (vipOnly ? 1 : 0), filters, pageIndex, pageSize);
    }

    /**
     * The user's VIP state and balance.
     */
    public VipInfo getVipInfo(String imei, String clientVersion, User user) {
        return (VipInfo) URLLoader.getInstance().loadObject(USER_API + "user/vipinfo?imei=" + encode(imei)
                + "&ver=" + encode(clientVersion) + "&" + userParams(user), new TypeToken<Response<VipInfo>>() {
        }.getType());
    }

    /**
     * One page of the user's tickets of a type, with their count.
     */
    public TicketList getTicketList(int status, int type, int page, int size, User user) {
        return (TicketList) URLLoader.getInstance().loadObject(USER_API + "pay/tickets?status=" + status
                + "&type=" + type + "&page=" + page + "&size=" + size + "&" + userParams(user),
                new TypeToken<Response<TicketList>>() {
                }.getType());
    }

    /**
     * Redeems an exchange code for the product; play comes already encoded.
     */
    public UserPayExchange getPayExchange(String code, String productId, String from, String play, User user) {
        return (UserPayExchange) URLLoader.getInstance().loadObject(USER_API + "pay/exchange", "code=" + encode(code)
                + "&productid=" + encode(productId) + "&from=" + encode(from) + "&play=" + play + "&"
                + userParams(user), new TypeToken<Response<UserPayExchange>>() {
        }.getType());
    }

    /**
     * The user's id and session token as request parameters.
     */
    public static String userParams(User user) {
        return "userid=" + encode(user.id) + "&token=" + encode(UserTokenProvider.getInstance().getToken(user));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
