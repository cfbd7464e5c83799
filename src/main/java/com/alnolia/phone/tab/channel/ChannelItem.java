package com.alnolia.phone.tab.channel;

import android.os.Bundle;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;

/**
 * An entry of the channel pop-up or a channel tab: a channel (type 0) or the ranking (type 2).
 */
public class ChannelItem {

    public static final int TYPE_CHANNEL = 0;
    public static final int TYPE_RANKING = 2;

    public final int type;
    public final String channel_type;
    public final String title;
    /** The extras that open the channel's filter page. */
    public final Bundle arguments = new Bundle();
    /** The channel's paged movie list, to which the page's path is added; null for the ranking. */
    public final String list_url;
    /** The channel's hot data; null for the ranking. */
    public final String recommend_url;

    public ChannelItem(int type, String channelType, String title) {
        this.type = type;
        this.channel_type = channelType;
        this.title = title;
        arguments.putString("intent_fragment_name", ChannelFilterFragment.class.getName());
        arguments.putString("channel_tab_info", channelType);
        list_url = channelType == null ? null : DataProxy.API + "list/channel," + channelType + "/";
        recommend_url = channelType == null ? null : DataProxy.API + "hot?channel=" + channelType;
    }

    @Override
    public String toString() {
        return title;
    }
}
