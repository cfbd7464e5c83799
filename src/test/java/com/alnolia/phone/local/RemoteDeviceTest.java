/*
 * Covers the remote device page of the "本地" tab. Its list shows the chosen device's download
 * tasks, fetched from the server's catalogue and fetched again by a poll every three seconds.
 * Tests change tasks in the catalogue directly and move the main looper ahead so the poll sees the
 * change. They also read the catalogue back to check what the page's actions sent. The catalogue
 * is copied before each test and put back after it, and every activity a test opened is destroyed
 * in teardown.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.xiangchao.kankan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInRunner;
import standin.StandInServer;

/** The remote download devices of the 本地 tab. */
@RunWith(StandInRunner.class)
public class RemoteDeviceTest {

    /**
     * A deep copy of the catalogue from before the test, because tests change the live catalogue
     * in place.
     */
    private JsonObject saved;
    /**
     * Each controller that open() made, so teardown can destroy it.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<ActivityController<MainActivity>>();

    @Before
    public void keepCatalogue() {
        // A deep copy, so in-place edits such as added tasks do not reach the saved state.
        saved = StandInServer.catalogue.deepCopy();
    }

    /** Restores the catalogue and ends the pages' polls. */
    @After
    public void restoreCatalogue() {
        // The saved copy replaces the catalogue object, which undoes any change made to the live
        // one.
        StandInServer.catalogue = saved;
        for (ActivityController<MainActivity> controller : opened) {
            // Destroying each opened activity ends its poll before the next test starts.
            controller.pause().stop().destroy();
        }
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.local_grid_view);
    }

    private static List<String> rows(MainActivity activity) {
        return RandomVideoTest.rows(list(activity));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view of the page, beside the list (the local video page has views of the same ids). */
    private static View page(MainActivity activity, int id) {
        // Two levels up from the list is the page that holds its bar and texts. Searching there
        // avoids the views with the same ids on the local video page.
        return ((View) list(activity).getParent().getParent()).findViewById(id);
    }

    /** The server's states of the device's tasks, as "id:state". */
    private static List<String> serverTasks(int device) {
        List<String> tasks = new ArrayList<String>();
        for (JsonElement task : devices().get(device).getAsJsonObject().getAsJsonArray("tasks")) {
            // JsonElement.toString() prints numbers bare, so id 1 with state 2 reads "1:2"; a
            // string value would keep its quotes.
            tasks.add(task.getAsJsonObject().get("id") + ":" + task.getAsJsonObject().get("state"));
        }
        return tasks;
    }

    private static JsonArray devices() {
        return StandInServer.catalogue.getAsJsonObject("remote").getAsJsonArray("devices");
    }

    private MainActivity open() throws Exception {
        // The controller is recorded before use, so teardown destroys it even if the wait below
        // fails.
        opened.add(RandomVideoTest.openLocalPage("远程设备"));
        MainActivity activity = opened.get(opened.size() - 1).get();
        // The first fetch counts as done once the adapter has a row; Ui.await fails after ten
        // seconds.
        Ui.await(() -> list(activity).getAdapter().getCount() > 0);
        return activity;
    }

    private static void chooseDevice(MainActivity activity, int index) {
        // Opens the device chooser and taps the entry at that index in the dialog it shows.
        activity.findViewById(R.id.device_list_choose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** Lets the 3 s poll run once. */
    private static void poll() {
        // Moves the main looper three seconds ahead, which is one poll interval.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Test
    public void tasksPauseStartDeleteAndTheChosenDeviceIsKept() throws Exception {
        MainActivity activity = open();
        assertEquals("客厅下载宝", text(activity, R.id.device_list_choose));
        Ui.await(() -> text(activity, R.id.storage_usage).equals("剩余空间：240.00GB"));
        // Each row is the name, then the state or speed, then the done/total size, as Ui.allTexts
        // collects them.
        assertEquals(List.of("长夜追踪.mp4 512KB/s  768.00MB/1.50GB", "海边的夏天.mkv 等待中  0.00B/2.00GB",
                "星际归途.mp4 已暂停  256.00MB/1.00GB"), rows(activity));

        // Tapping the running first task is expected to pause it, and tapping the paused third
        // task to start it. The server then holds state 2 for task 1 and state 1 for task 3, while
        // tasks 2 and 4 keep their states.
        list(activity).performItemClick(null, 0, 0);
        Ui.await(() -> rows(activity).get(0).startsWith("长夜追踪.mp4 已暂停"));
        list(activity).performItemClick(null, 2, 2);
        Ui.await(() -> rows(activity).get(2).startsWith("星际归途.mp4 0B/s"));
        assertEquals(List.of("1:2", "2:0", "3:1", "4:3"), serverTasks(0));

        shadowOf(activity).clickMenuItem(4);
        assertEquals(View.VISIBLE, page(activity, R.id.download_control_layout).getVisibility());
        list(activity).performItemClick(null, 0, 0);
        list(activity).performItemClick(null, 1, 1);
        // Two ticked rows should read "删除2个". Confirming is expected to remove tasks 1 and 2 on
        // the server, finish the delete and close the edit bar.
        assertEquals("删除2个", ((TextView) page(activity, R.id.delete_tv)).getText().toString());
        page(activity, R.id.del_ll).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否执行删除操作?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> rows(activity).size() == 1);
        assertEquals(List.of("3:1", "4:3"), serverTasks(0));
        assertFalse(RemoteDeviceFragment.isDeleting());
        assertEquals(View.GONE, page(activity, R.id.download_control_layout).getVisibility());

        // Choosing the second device should swap in its own tasks and free space. A new activity
        // opened afterwards still shows that device, so the choice is kept.
        chooseDevice(activity, 1);
        Ui.await(() -> rows(activity).size() == 2 && rows(activity).get(0).startsWith("山河故人.mp4 等待离线下载"));
        Ui.await(() -> text(activity, R.id.storage_usage).equals("剩余空间：50.00GB"));
        MainActivity again = open();
        assertEquals("书房电脑", text(again, R.id.device_list_choose));
    }

    @Test
    public void selectionOutlivesThePollUpToFifteenTasks() throws Exception {
        JsonArray tasks = devices().get(0).getAsJsonObject().getAsJsonArray("tasks");
        // Adds 13 copies of the second task with ids 10 to 22, so the device lists 16 tasks.
        for (int id = 10; id < 23; id++) {
            JsonObject task = tasks.get(1).getAsJsonObject().deepCopy();
            task.addProperty("id", id);
            tasks.add(task);
        }
        MainActivity activity = open();
        assertEquals(16, list(activity).getAdapter().getCount());
        shadowOf(activity).clickMenuItem(4);
        // Ticking all 16 rows is expected to stop at 15 and show a toast.
        for (int i = 0; i < 16; i++) {
            list(activity).performItemClick(null, i, i);
        }
        assertEquals("选择不能超过15个", ShadowToast.getTextOfLatestToast());
        assertEquals("删除15个", ((TextView) page(activity, R.id.delete_tv)).getText().toString());

        // Removing the first, ticked task on the server and then polling should shrink the list to
        // 15 and keep the other 14 ticks. The one unticked row, now at position 14, can then be
        // ticked.
        tasks.remove(0);
        poll();
        Ui.await(() -> list(activity).getAdapter().getCount() == 15);
        assertEquals("删除14个", ((TextView) page(activity, R.id.delete_tv)).getText().toString());
        list(activity).performItemClick(null, 14, 14);
        assertEquals("删除15个", ((TextView) page(activity, R.id.delete_tv)).getText().toString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, page(activity, R.id.download_control_layout).getVisibility());
    }

    @Test
    public void anOfflineDeviceFailsAndItsPollTellsSoOnlyWhileShown() throws Exception {
        MainActivity activity = open();
        // The third device is the offline one. Pausing right away checks that a paused page shows
        // no offline toast.
        chooseDevice(activity, 2);
        opened.get(0).pause();
        // The failed fetch is expected to empty the list and show the failure text.
        Ui.await(() -> ((TextView) page(activity, R.id.empty_top_text)).getText().toString().equals("数据获取失败"));
        assertEquals(0, list(activity).getAdapter().getCount());
        String offline = "您所选择的下载器没有连接到网络，无法进行任务的下载及操作";
        assertNoOfflineToast(offline);
        opened.get(0).resume();
        // Each await round idles the looper and runs one poll before it checks the latest toast.
        Ui.await(() -> {
            poll();
            return offline.equals(ShadowToast.getTextOfLatestToast());
        });

        // While the home tab is shown, a resumed page is expected to show no offline toast; back
        // on "本地", the toast returns.
        Ui.tab(activity, "首页");
        opened.get(0).pause().resume();
        assertNoOfflineToast(offline);
        Ui.tab(activity, "本地");
        Ui.await(() -> {
            poll();
            return offline.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** Lets five polls' time pass and finds no toast of the offline device. */
    private static void assertNoOfflineToast(String offline) throws Exception {
        // Toasts are reset first so an earlier toast cannot count. Then five rounds each wait 300
        // ms of real time and run one poll.
        ShadowToast.reset();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(300);
            poll();
        }
        assertFalse(offline.equals(ShadowToast.getTextOfLatestToast()));
    }
}
