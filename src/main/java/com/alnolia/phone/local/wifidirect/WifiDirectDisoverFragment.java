/*
 * Pairs this device with another over Wi-Fi Direct for one role, read from the
 * "intent_key_wifi_direct_from" argument. onCreate gets the P2P channel and registers one receiver
 * for peer and connection broadcasts; onActivityCreated then starts peer discovery for the Sender
 * or creates a group for any other role. For the Sender, a tapped peer opens
 * WifiDirectSelectFileFragment, whose answer reaches onFilesSelected, which connects. On both
 * sides a connection broadcast with a formed group calls openList, which swaps this page for
 * WifiDirectListFragment once. Every manager request reports through logListener, which puts a
 * failure in the tip text.
 */
package com.alnolia.phone.local.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.LocalVideo;
import com.alnolia.phone.KankanToolbarFragment;
import com.xiangchao.kankan.R;
import com.xunlei.common.base.XLLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the other device over Wi-Fi Direct. The Receiver forms a group as its owner and waits; the
 * Sender lists the peers, picks one and the files to send, and connects. Once the group is formed
 * the transfer list takes over.
 */
public class WifiDirectDisoverFragment extends KankanToolbarFragment {

    private static final String TAG = "wifidirect";

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private String fromRole;
    /**
     * Kept in the same order as peerAdapter's names, so a tapped list position indexes the device.
     */
    private final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private ArrayAdapter<String> peerAdapter;
    private TextView tipText;
    /**
     * Set by pickFiles and read by onFilesSelected, which therefore needs a peer to have been
     * tapped first.
     */
    private WifiP2pDevice chosenPeer;
    /**
     * Filled by onFilesSelected; stays null for the Receiver and is passed on only for the Sender.
     */
    private ArrayList<LocalVideo> files;
    /**
     * Guards openList, so repeated connection broadcasts after the group forms open the list page
     * once.
     */
    private boolean listOpened;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching here is the connection change, the only other one in the
            // filter built in onCreate.
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (list != null) {
                    showPeers(list.getDeviceList());
                }
            } else {
                WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // A connection broadcast without a formed group, such as a drop before pairing,
                // changes nothing.
                if (info != null && info.groupFormed) {
                    openList(info);
                }
            }
        }
    };

    private final WifiP2pManager.ActionListener logListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            XLLog.d(TAG, fromRole + " request accepted");
        }

        @Override
        public void onFailure(int reason) {
            XLLog.e(TAG, fromRole + " request failed: " + reason);
            // tipText stays null until onActivityCreated, so a failure reported earlier is only
            // logged.
            if (tipText != null) {
                tipText.setText(R.string.wifi_direct_failed);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment needs arguments; any role other than "Sender", null included, acts as the
        // Receiver.
        fromRole = getArguments().getString("intent_key_wifi_direct_from");
        manager = (WifiP2pManager) getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks are delivered on the main looper, so the listeners can touch views directly.
        channel = manager.initialize(getActivity(), getActivity().getMainLooper(), null);
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so broadcasts still arrive while this
        // page is hidden under the file picker.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wifidirect_discover, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showTitle();
        tipText = (TextView) getView().findViewById(R.id.wifi_direct_discover_tip);
        ListView listView = (ListView) getView().findViewById(R.id.wifi_direct_peer_list);
        peerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(peerAdapter);
        if (isSender()) {
            tipText.setText(R.string.wifi_direct_searching);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions line up with peers because showPeers fills both lists in one loop.
                    pickFiles(peers.get(position));
                }
            });
            try {
                manager.discoverPeers(channel, logListener);
            } catch (RuntimeException e) {
                // A host without the Wi-Fi P2P service (such as Robolectric) throws here; peers
                // can still come by broadcast.
                XLLog.e(TAG, "discoverPeers: " + e);
            }
        } else {
            tipText.setText(R.string.wifi_direct_waiting);
            // The Receiver asks to become group owner itself; the Sender later connects with
            // groupOwnerIntent 0 to match.
            manager.createGroup(channel, logListener);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showTitle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    private boolean isSender() {
        return "Sender".equals(fromRole);
    }

    private void showTitle() {
        setTitle(isSender() ? R.string.send_videos : R.string.receive_videos);
    }

    private void showPeers(Collection<WifiP2pDevice> devices) {
        peers.clear();
        peers.addAll(devices);
        // Each broadcast carries the full device list, so clearing first drops peers that have
        // gone.
        peerAdapter.clear();
        for (WifiP2pDevice device : devices) {
            peerAdapter.add(device.deviceName);
        }
    }

    /**
     * Opens the file picker for that peer; it answers with {@link #onFilesSelected}.
     */
    private void pickFiles(WifiP2pDevice peer) {
        chosenPeer = peer;
        WifiDirectSelectFileFragment picker = new WifiDirectSelectFileFragment();
        picker.setTargetFragment(this, 0);
        // This page is hidden, not removed, so its receiver, peers and chosenPeer survive while
        // the picker is open, and the back stack entry lets back return here.
        getFragmentManager().beginTransaction().hide(this).add(R.id.content_frame, picker)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Connects to the chosen peer as a client, so that the Receiver stays the group owner.
     */
    public void onFilesSelected(ArrayList<LocalVideo> files) {
        this.files = files;
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = chosenPeer.deviceAddress;
        // 0 is the lowest wish to own the group, leaving ownership to the Receiver.
        config.groupOwnerIntent = 0;
        tipText.setText(getString(R.string.wifi_direct_connecting, chosenPeer.deviceName));
        manager.connect(channel, config, logListener);
    }

    private void openList(WifiP2pInfo info) {
        // Also returns once the fragment has no activity, so a late broadcast makes no page swap.
        if (listOpened || getActivity() == null) {
            return;
        }
        listOpened = true;
        Bundle bundle = new Bundle();
        bundle.putInt("intent_key_wifi_direct_status", 0);
        bundle.putString("intent_key_wifi_direct_from", fromRole);
        bundle.putParcelable("intent_key_wifi_direct_info", info);
        if (isSender()) {
            // Only the Sender has files; the list page gets the role and group info either way.
            bundle.putSerializable("intent_key_send_file_list", files);
        }
        replaceFragment(WifiDirectListFragment.class, bundle);
    }
}
