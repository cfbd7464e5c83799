package com.alnolia.phone.tab.channel;

import android.os.Bundle;

import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;

/**
 * An entry of the channel pop-up: a channel (type 0) or the ranking (type 2).
 */
public class ChannelItem {

    public static final int TYPE_CHANNEL = 0;
    public static final int TYPE_RANKING = 2;

    public final int type;
    public final String channelType;
    public final String name;

    public ChannelItem(int type, String channelType, String name) {
        this.type = type;
        this.channelType = channelType;
        this.name = name;
    }

    /**
     * The extras that open the channel's filter page.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("intent_fragment_name", ChannelFilterFragment.class.getName());
        bundle.putString("channel_tab_info", channelType);
        return bundle;
    }

    @Override
    public String toString() {
        return name;
    }
}
