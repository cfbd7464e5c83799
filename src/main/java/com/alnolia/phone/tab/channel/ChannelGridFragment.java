package com.alnolia.phone.tab.channel;

import android.support.v4.app.Fragment;

/**
 * The grid of channels. Nothing shows it in this build: the home page only keeps an unset field
 * of it.
 */
public class ChannelGridFragment extends Fragment {

    /**
     * Would rebuild the grid after new hot data.
     */
    public void refreshChannels() {
    }
}
