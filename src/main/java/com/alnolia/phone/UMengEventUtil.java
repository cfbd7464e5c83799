package com.alnolia.phone;

/**
 * Keys of the play statistics that a screen hands to the detail screen.
 */
public final class UMengEventUtil {

    public static final String KEY_PLAY_FROM = "play_from";
    public static final String KEY_SECTION = "section";

    public enum PlayFrom {
        CHANNEL
    }

    private UMengEventUtil() {
    }
}
