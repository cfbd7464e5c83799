package com.alnolia.phone.local.wifidirect;

import com.alnolia.phone.KankanToolbarFragment;

/**
 * The Wi-Fi Direct file picker, which handles the toolbar's back itself.
 */
public class WifiDirectSelectFileFragment extends KankanToolbarFragment {
}
