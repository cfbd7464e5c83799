package com.alnolia.phone.data;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The content API's movie lists.
 */
public class DataProxy {

    private static final String API = "https://video-api.example/content/";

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

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
