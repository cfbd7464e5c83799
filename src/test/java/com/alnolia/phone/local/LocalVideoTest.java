/*
 * Drives the local video list through MainActivity under Robolectric. Each test mounts external
 * storage with generated files, opens the launcher on the "本地" tab, and then reads the list,
 * labels, toasts and started intents. A scan must finish before rows are read, so the tests click
 * the scan button and wait for its label to change. The @After method waits for any scan to end
 * before it empties storage. The helpers storage, openLocalTab, find and clearStorage are reused
 * by the other tests of this package.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.local.privacy.PrivacyFolderFragment;
import com.alnolia.phone.local.wifidirect.WifiDirectListFragment;
import com.alnolia.phone.util.PreferenceManager;
import com.alnolia.phone.util.SDCardMonitor;
import com.xiangchao.kankan.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInRunner;

/** The local videos of the 本地 tab. */
@RunWith(StandInRunner.class)
public class LocalVideoTest {

    /** Mounts external storage and writes the files there (path relative to it, bytes). */
    static File storage(Object... files) throws Exception {
        // Takes paths and sizes in pairs, so an odd count of arguments fails on files[i + 1]. With
        // no arguments it only mounts storage and returns its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // Each byte is b * 31 + i cut to a byte, so contents differ between files: the first pair
        // (i = 0) starts 0, 31, 62 and the second (i = 2) starts 2, 33, 64. A size of 0 writes an
        // empty file, as for a .nomedia marker.
        for (int i = 0; i < files.length; i += 2) {
            byte[] bytes = new byte[(Integer) files[i + 1]];
            for (int b = 0; b < bytes.length; b++) {
                bytes[b] = (byte) (b * 31 + i);
            }
            // The write creates parent folders such as Movies as needed.
            FileUtils.writeByteArrayToFile(new File(root, (String) files[i]), bytes);
        }
        return root;
    }

    @After
    public void clearStorage() throws Exception {
        // Waiting first keeps a scan that is still walking the folder from running while its files
        // are removed. The wait fails the test after ten seconds.
        Ui.await(() -> !SDCardMonitor.getsInstance().isScanning());
        FileUtils.cleanDirectory(Environment.getExternalStorageDirectory());
    }

    static ActivityController<MainActivity> openLocalTab() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab is looked up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup tabs = (ViewGroup) controller.get().findViewById(R.id.main_tab_layout);
        // Every tab whose label is exactly "本地" is clicked.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if ("本地".equals(((TextView) tabs.getChildAt(i)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
        // Runs the work that the tab switch posted to the main looper, so the local page is built
        // before callers read it.
        Ui.idle();
        return controller;
    }

    /** The first view of that type under the view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first, parent before children, so the first match in layout order wins.
        // Returns null when no view of the type exists.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> rows(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.local_list_view);
        List<String> names = new ArrayList<String>();
        // Reads item names from the adapter rather than from the visible rows, so rows off screen
        // count too. The cast needs the list's adapter to be a LocalVideoAdapter itself.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((LocalVideoAdapter) list.getAdapter()).getItem(i).name);
        }
        return names;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void scan(MainActivity activity) throws Exception {
        activity.findViewById(R.id.local_video_scan).performClick();
        // The label becomes "重新扫描" once a scan is done. Ui.await idles the main looper between
        // checks and fails after ten seconds.
        Ui.await(() -> text(activity, R.id.local_video_scan).equals("重新扫描"));
    }

    @Test
    public void scanFillsTheListAndATapPlays() throws Exception {
        // Hidden holds a .nomedia file, so its c.mp4 is expected to stay out of the list, as is
        // notes.txt, leaving only a.mp4 and b.mkv.
        File root = storage("Movies/a.mp4", 3000, "Movies/b.mkv", 2000, "Hidden/.nomedia", 0, "Hidden/c.mp4", 100,
                "notes.txt", 10);
        ActivityController<MainActivity> controller = openLocalTab();
        MainActivity activity = controller.get();
        assertEquals("立即扫描", text(activity, R.id.local_video_scan));

        activity.findViewById(R.id.local_video_scan).performClick();
        // Runs the main looper one task at a time until the label leaves its not-yet-scanned text,
        // so the in-progress state can be checked before the scan completes.
        while (text(activity, R.id.local_video_loading_more).equals("尚未扫描本地视频")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("正在扫描", text(activity, R.id.local_video_loading_more));
        assertEquals(View.GONE, activity.findViewById(R.id.local_video_scan).getVisibility());
        scan(activity);
        assertEquals("扫描完成", ShadowToast.getTextOfLatestToast());
        // The saved scan time is read back so the expected label uses the same minute. A scan from
        // today shows as HH:mm, unlike the MM/dd form checked in the last test.
        long scanned = PreferenceManager.instance().retriveLastLocalVideoScanTimeValue();
        assertEquals("上次扫描 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(scanned)),
                text(activity, R.id.local_video_loading_more));
        assertEquals(List.of("a.mp4", "b.mkv"), rows(activity));

        ListView list = (ListView) activity.findViewById(R.id.local_list_view);
        // Position 0 maps to a.mp4, the first name that rows() returned.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(new File(root, "Movies/a.mp4")), play.getData());
        // Pausing and resuming acts as the return from the player; afterwards the first item's
        // status is expected to be 2.
        controller.pause().resume();
        assertEquals(2, ((LocalVideoAdapter) list.getAdapter()).getItem(0).status);

        // The file is removed outside the app, so tapping its row is expected to show a toast and
        // drop the row instead of playing it.
        new File(root, "Movies/b.mkv").delete();
        list.performItemClick(null, 1, 1);
        assertEquals("文件不存在，已从列表中移除", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("a.mp4"), rows(activity));
    }

    @Test
    public void deleteRemovesRowsAndFilesOnlyWhenTicked() throws Exception {
        File root = storage("a.mp4", 10, "b.mp4", 10, "c.mp4", 10);
        MainActivity activity = openLocalTab().get();
        scan(activity);
        ListView list = (ListView) activity.findViewById(R.id.local_list_view);

        // Menu item 4 opens the edit bar. The first back press is expected to close only the bar
        // and keep the activity.
        shadowOf(activity).clickMenuItem(4);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.download_control_layout).getVisibility());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_control_layout).getVisibility());
        assertEquals("删除(0)", text(activity, R.id.delete_tv));
        // Ticks one row, a.mp4, and confirms with the dialog's checkbox left unticked, so the row
        // goes but the file stays.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.del_ll).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The test waits for the row count to drop rather than asserting at once.
        Ui.await(() -> rows(activity).size() == 2);
        assertTrue(new File(root, "a.mp4").exists());

        shadowOf(activity).clickMenuItem(4);
        // Select all counts the two remaining rows, giving "删除(2)".
        activity.findViewById(R.id.select_all_ll).performClick();
        assertEquals("删除(2)", text(activity, R.id.delete_tv));
        activity.findViewById(R.id.del_ll).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.isDeleteFile)).setChecked(true);
        // With the isDeleteFile box ticked, confirming removes the files as well as the rows, and
        // it empties the stored list read through LocalVideoDao.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> rows(activity).isEmpty());
        assertFalse(new File(root, "b.mp4").exists());
        assertFalse(new File(root, "c.mp4").exists());
        assertEquals(0, new com.alnolia.data.local.LocalVideoDao().find().size());
        // With no rows left, a back press is expected to finish the activity rather than close an
        // edit bar.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void importAddsTheChosenFiles() throws Exception {
        File root = storage("a.mp4", 10);
        MainActivity activity = openLocalTab().get();
        scan(activity);
        // These files appear after the first scan. The import dialog is expected to offer just
        // these two and not a.mp4, which the scan already listed.
        storage("Download/d.mp4", 10, "Download/e.avi", 10);

        activity.findViewById(R.id.local_video_import).performClick();
        // The test waits for the import dialog rather than reading it at once, because it shows
        // only after the main looper runs.
        Ui.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice list is taken as the first ListView under the dialog's decor view.
        ListView choice = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(2, choice.getCount());
        // Picks the first offered file, d.mp4, so only it joins the list after a.mp4.
        choice.performItemClick(null, 0, 0);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("a.mp4", "d.mp4"), rows(activity));
    }

    @Test
    public void headerOpensThePrivacyFolderAndTransfer() throws Exception {
        // No files are needed, only mounted storage.
        storage();
        MainActivity activity = openLocalTab().get();
        activity.findViewById(R.id.local_video_listview_privacy_folder_rl).performClick();
        // Each header row starts the toolbar activity with the fragment's class name as an extra.
        // getNextStartedActivity consumes intents in order, so the second read sees the transfer
        // row's intent.
        assertEquals(PrivacyFolderFragment.class.getName(), shadowOf(activity).getNextStartedActivity()
                .getStringExtra(KankanToolbarFragmentActivity.FRAGMENT_NAME));
        activity.findViewById(R.id.local_video_listview_transfer_folder_rl).performClick();
        assertEquals(WifiDirectListFragment.class.getName(), shadowOf(activity).getNextStartedActivity()
                .getStringExtra(KankanToolbarFragmentActivity.FRAGMENT_NAME));
    }

    @Test
    public void rescanDropsVanishedFilesAndOldScansShowTheirDate() throws Exception {
        File root = storage("a.mp4", 10, "b.mp4", 10);
        MainActivity activity = openLocalTab().get();
        scan(activity);
        // The second scan is expected to drop b.mp4, whose file is gone.
        new File(root, "b.mp4").delete();
        scan(activity);
        assertEquals(List.of("a.mp4"), rows(activity));

        // 2 * 24 * 3600 * 1000 = 172,800,000 ms. The long factor keeps the product in long
        // arithmetic.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // Saving an older time and then opening a new activity is expected to show that time as
        // MM/dd.
        PreferenceManager.instance().saveLastLocalVideoScanTimeValue(twoDaysAgo);
        MainActivity later = openLocalTab().get();
        assertEquals("上次扫描 " + new SimpleDateFormat("MM/dd", Locale.getDefault()).format(new Date(twoDaysAgo)),
                text(later, R.id.local_video_loading_more));
    }
}
