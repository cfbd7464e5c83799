package com.alnolia.phone.tab.channel;

import com.alnolia.phone.data.Category;

/**
 * What the open channel page loaded; cleared when the page goes.
 */
public final class ChannelSessionHolder {

    private static Category category;

    private ChannelSessionHolder() {
    }

    static Category getCategory() {
        return category;
    }

    static void setCategory(Category loaded) {
        category = loaded;
    }

    public static void clear() {
        category = null;
    }
}
