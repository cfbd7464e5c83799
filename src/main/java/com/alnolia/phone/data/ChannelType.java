package com.alnolia.phone.data;

/**
 * The channels: their keys, names and the movie type the detail screen takes for them.
 */
public final class ChannelType {

    public static final String[] TYPES = {"movie", "teleplay", "anime", "vip"};
    private static final String[] NAMES = {"电影", "电视剧", "动漫", "会员"};
    private static final int[] MOVIE_TYPES = {1, 2, 3, 0};

    private ChannelType() {
    }

    private static int indexOf(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The channel's name; an unknown key is its own name.
     */
    public static String getName(String type) {
        int i = indexOf(type);
        return i < 0 ? type : NAMES[i];
    }

    /**
     * The movie type of the channel; 0 for an unknown key.
     */
    public static int getMovieType(String type) {
        int i = indexOf(type);
        return i < 0 ? 0 : MOVIE_TYPES[i];
    }
}
