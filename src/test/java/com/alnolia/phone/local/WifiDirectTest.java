/*
 * Drives the Wi-Fi Direct transfer screens under Robolectric: it lists and deletes the received
 * folder, finds a peer and connects as sender, and moves real bytes between a receiver and a
 * sender on loopback port 4444. Sessions are built straight from an intent whose WifiP2pInfo names
 * the loopback address as group owner, so both roles run in one process. A receiver must be
 * listening, checked by awaitListening, before a sender session or a raw socket connects. Progress
 * is read back through KuaiChuanVideoDao rows and the grid adapter, and storage is wiped after
 * each test.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.data.local.KuaiChuanVideo;
import com.alnolia.data.local.KuaiChuanVideoDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.local.wifidirect.KuaiChuanGridAdapter;
import com.alnolia.phone.local.wifidirect.WifiDirectDisoverFragment;
import com.alnolia.phone.local.wifidirect.WifiDirectListFragment;
import com.xiangchao.kankan.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.StandInRunner;

/** Wi-Fi Direct transfer (快传). */
@RunWith(StandInRunner.class)
public class WifiDirectTest {

    /**
     * Reuses LocalVideoTest's cleanup so files written by one test do not show up in the next.
     */
    @After
    public void clearStorage() throws Exception {
        new LocalVideoTest().clearStorage();
    }

    /**
     * Follows the user's path: it opens the local tab, taps the transfer folder row, then builds
     * the activity from the intent that tap started, since Robolectric records started activities
     * but does not launch them.
     */
    private static KankanToolbarFragmentActivity openTransfer() {
        Activity launcher = LocalVideoTest.openLocalTab().get();
        launcher.findViewById(R.id.local_video_listview_transfer_folder_rl).performClick();
        return Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /**
     * Skips discovery and connection. The intent carries a formed group whose owner is the
     * loopback address, a status of 0, the role string, and the files to send, which is null for a
     * receiver.
     */
    private static KankanToolbarFragmentActivity openSession(String role, ArrayList<LocalVideo> files) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        Intent intent = new Intent().putExtra(KankanToolbarFragmentActivity.FRAGMENT_NAME,
                WifiDirectListFragment.class.getName()).putExtra("intent_key_wifi_direct_status", 0)
                .putExtra("intent_key_wifi_direct_from", role).putExtra("intent_key_wifi_direct_info", info)
                .putExtra("intent_key_send_file_list", files);
        return Robolectric.buildActivity(KankanToolbarFragmentActivity.class, intent).setup().get();
    }

    /**
     * Looks the grid up on every call, so polling lambdas read the current adapter and count.
     */
    private static KuaiChuanGridAdapter grid(Activity activity) {
        return (KuaiChuanGridAdapter) ((GridView) activity.findViewById(R.id.kuaichuan_grid_view)).getAdapter();
    }

    /**
     * Returns whichever fragment currently fills the content frame, which tells which step of the
     * flow is on screen.
     */
    private static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the Receiver listens on 4444, probing by binding, never by connecting. */
    private static void awaitListening() throws Exception {
        // Binding 4444 succeeds, and the probe closes at once, while nobody holds the port; once
        // the receiver owns it the bind throws and the wait ends. A probing connection would
        // instead arrive on the same port the receiver reads transfers from.
        Ui.await(() -> {
            try (ServerSocket probe = new ServerSocket(4444)) {
                return false;
            } catch (IOException bound) {
                return true;
            }
        });
    }

    /**
     * A file counts as finished only when its row exists and has status 3; a missing row, before
     * the receiver records the file, reads as not yet.
     */
    private static boolean done(File file) {
        KuaiChuanVideo row = new KuaiChuanVideoDao().findByPath(file.getPath());
        return row != null && row.status == 3;
    }

    @Test
    public void folderIsListedPlayedAndDeleted() throws Exception {
        File root = LocalVideoTest.storage("kuaichuan/k1.mp4", 1000, "kuaichuan/k2.mp4", 2000, "kuaichuan/note.txt", 5);
        KankanToolbarFragmentActivity activity = openTransfer();
        // Two videos plus note.txt were written, so a count of 2 means the non-video file is not
        // listed.
        Ui.await(() -> grid(activity).getCount() == 2);
        assertEquals("快传", activity.getSupportActionBar().getTitle());

        ((GridView) activity.findViewById(R.id.kuaichuan_grid_view)).performItemClick(null, 0, 0);
        // Tapping the first cell starts an ACTION_VIEW intent for playback.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Menu item 108 followed by the send-all button turns the bottom bar into a delete action
        // whose label counts both videos; pressing it removes them.
        shadowOf(activity).clickMenuItem(108);
        activity.findViewById(R.id.send_all_btn_layout).performClick();
        assertEquals("删除(2)", ((TextView) activity.findViewById(R.id.receive_all_btn)).getText().toString());
        activity.findViewById(R.id.receive_all_btn_layout).performClick();
        Ui.await(() -> grid(activity).getCount() == 0);
        // The folder keeps only note.txt, so deletion touched the listed videos and nothing else.
        assertEquals(List.of("note.txt"), List.of(new File(root, "kuaichuan").list()));
    }

    @Test
    public void sendFindsAPeerPicksFilesAndConnects() throws Exception {
        File root = LocalVideoTest.storage("Movies/a.mp4", 100);
        // Storing the scanned video gives the file list, reached after a peer is chosen, an entry
        // at position 0.
        new LocalVideoDao().insert(LocalVideoScanner.toVideo(new File(root, "Movies/a.mp4")));
        KankanToolbarFragmentActivity activity = openTransfer();
        activity.findViewById(R.id.send_all_btn_layout).performClick();
        Ui.idle();
        assertTrue(shown(activity) instanceof WifiDirectDisoverFragment);
        assertEquals("正在搜索接收方…", ((TextView) activity.findViewById(R.id.wifi_direct_discover_tip)).getText().toString());

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "客厅的手机";
        peer.deviceAddress = "02:00:00:00:00:01";
        ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>(List.of(peer));
        // Simulates discovery by broadcasting the peers-changed action with a one-device list; the
        // peer list then shows that device's name.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(peers)));
        Ui.idle();
        ListView peerList = (ListView) activity.findViewById(R.id.wifi_direct_peer_list);
        assertEquals("客厅的手机", peerList.getItemAtPosition(0));
        peerList.performItemClick(null, 0, 0);
        Ui.idle();
        ListView files = (ListView) activity.findViewById(R.id.wifi_direct_file_list);
        files.performItemClick(null, 0, 0);
        // Picking the first file and then menu item 110 starts the connection, shown by the tip
        // naming the chosen peer.
        shadowOf(activity).clickMenuItem(110);
        Ui.idle();
        assertEquals("正在连接 客厅的手机…", ((TextView) activity.findViewById(R.id.wifi_direct_discover_tip)).getText().toString());

        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // A connection-changed broadcast with a formed group moves the flow to
        // WifiDirectListFragment, whose arguments carry the Sender role and the picked file.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        Ui.idle();
        Fragment list = shown(activity);
        assertTrue(list instanceof WifiDirectListFragment);
        assertEquals("Sender", list.getArguments().getString("intent_key_wifi_direct_from"));
        assertEquals("a.mp4", ((LocalVideo) ((List<?>) list.getArguments().getSerializable("intent_key_send_file_list")).get(0)).name);
    }

    @Test
    public void transferMovesTheFilesThenBackAsksBeforeQuitting() throws Exception {
        File root = LocalVideoTest.storage("Movies/a.mp4", 70000, "Movies/b.avi", 3000);
        // Registers 100000 blocks, all free and available, for the storage root, so the receiver
        // has room and no low-space toast should appear.
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        // The receiver must be listening before the sender session opens, because the sender
        // reaches it through the loopback group owner address.
        KankanToolbarFragmentActivity receiver = openSession("Receiver", null);
        awaitListening();
        ArrayList<LocalVideo> files = new ArrayList<LocalVideo>(List.of(LocalVideoScanner.toVideo(new File(root, "Movies/a.mp4")),
                LocalVideoScanner.toVideo(new File(root, "Movies/b.avi"))));
        KankanToolbarFragmentActivity sender = openSession("Sender", files);

        // Both copies land under kuaichuan by file name, and the byte comparison below proves that
        // the 70000-byte and 3000-byte files arrived whole.
        Ui.await(() -> done(new File(root, "kuaichuan/a.mp4")) && done(new File(root, "kuaichuan/b.avi")));
        for (String name : new String[]{"a.mp4", "b.avi"}) {
            assertArrayEquals(FileUtils.readFileToByteArray(new File(root, "Movies/" + name)),
                    FileUtils.readFileToByteArray(new File(root, "kuaichuan/" + name)));
        }
        // The sender's own grid also lists both files, with the second reaching status 3.
        Ui.await(() -> grid(sender).getCount() == 2 && grid(sender).getVideo(1).status == 3);
        assertNotEquals("存储空间不足", ShadowToast.getTextOfLatestToast());

        // Pressing back during a session asks for confirmation instead of leaving; the positive
        // button then finishes the receiver.
        receiver.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正在传输文件，确定退出快传吗？", shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void receiverReadsTheHeaderAndWarnsOfLittleSpace() throws Exception {
        File root = LocalVideoTest.storage();
        // Zero free and available blocks out of 100000 leave no room, so the storage warning toast
        // is expected even though the file is still received.
        ShadowStatFs.registerStats(root, 100000, 0, 0);
        openSession("Receiver", null);
        awaitListening();
        byte[] bytes = new byte[5000];
        // A nonzero last byte lets the content check tell the real data apart from an all-zero
        // file of the same length.
        bytes[4999] = 7;
        // Acts as the sender by hand over a raw socket, writing the header in order: an int 1, the
        // name, a float display size, a long real size and a source path, followed by the 5000
        // bytes.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 4444)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(1);
            out.writeUTF("ok.mp4");
            out.writeFloat(5000f);
            out.writeLong(5000L);
            out.writeUTF("/elsewhere/ok.mp4");
            out.write(bytes);
            out.flush();
            // The file is stored under kuaichuan with the sent name, not at the sent source path.
            File received = new File(root, "kuaichuan/ok.mp4");
            Ui.await(() -> done(received));
            KuaiChuanVideo row = new KuaiChuanVideoDao().findByPath(received.getPath());
            // Both sizes in the row come from the header, the float and the long stored
            // separately.
            assertEquals(5000f, row.displaySize, 0);
            assertEquals(5000L, row.realSize);
            assertArrayEquals(bytes, FileUtils.readFileToByteArray(received));
        }
        assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
    }
}
