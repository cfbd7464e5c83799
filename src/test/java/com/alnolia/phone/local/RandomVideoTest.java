/*
 * Exercises the random video page of the "本地" tab. Switching the page on picks six videos from the
 * server and downloads them into storage's random folder. Progress shows in a grid that the page
 * refreshes every two seconds. Tests read each cell's texts straight from the adapter and move the
 * main looper ahead in steps, sleeping real time in between so the downloads can progress. One
 * test stops the server to see how the page behaves when nothing can be picked, and it restarts
 * the server in a finally block.
 */
package com.alnolia.phone.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnolia.data.local.RandomVideo;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.local.random.RandomVideoAdapter;
import com.xiangchao.kankan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

/** The random videos of the 本地 tab. */
@RunWith(StandInRunner.class)
public class RandomVideoTest {

    @After
    public void clearStorage() throws Exception {
        // Reuses the local video teardown, which waits for any scan to end and then empties
        // storage, random downloads included.
        new LocalVideoTest().clearStorage();
    }

    /** Opens the page of that title on the 本地 tab. */
    static ActivityController<MainActivity> openLocalPage(String title) {
        ActivityController<MainActivity> controller = LocalVideoTest.openLocalTab();
        ViewGroup pages = (ViewGroup) controller.get().findViewById(R.id.local_tab_layout);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // Every page tab whose label equals the title is clicked, and then the looper is idled
            // so the page is built.
            if (title.equals(((TextView) pages.getChildAt(i)).getText().toString())) {
                pages.getChildAt(i).performClick();
            }
        }
        Ui.idle();
        return controller;
    }

    private static GridView grid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.local_random_video_grid_view);
    }

    private static Button button(MainActivity activity) {
        return (Button) activity.findViewById(R.id.local_random_video_open_btn);
    }

    /** A view of the page's edit bar. */
    private static View bar(MainActivity activity, int id) {
        // The view is looked up inside the edit bar, because ids such as delete_tv also occur on
        // other pages of the tab.
        return activity.findViewById(R.id.local_random_video_control_layout).findViewById(id);
    }

    /** Each row's texts, such as a cell's title, state and size. */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            // Each row view is built fresh with no view to reuse, and all its texts are joined by
            // spaces, on screen or not. For example, the texts "a.mp4", "下载成功" and "1.00KB" give
            // "a.mp4 下载成功 1.00KB".
            Ui.allTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    private static List<String> cells(MainActivity activity) {
        return rows(grid(activity));
    }

    private static List<String> urls(MainActivity activity) {
        List<String> urls = new ArrayList<String>();
        for (RandomVideo video : ((RandomVideoAdapter) grid(activity).getAdapter()).getVideos()) {
            urls.add(video.playUrl);
        }
        return urls;
    }

    /** Lets the downloads run and the page poll every 2 s until the cells satisfy done. */
    private static void poll(MainActivity activity, java.util.function.Predicate<List<String>> done) throws Exception {
        // Runs up to 30 rounds. Each round sleeps 500 ms of real time for the downloads and moves
        // the looper 2 s ahead for one refresh. In all this takes at most about 15 s of real time
        // and 60 s of looper time before the final check.
        for (int i = 0; i < 30 && !done.test(cells(activity)); i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // The current cells form the failure message, so a timeout shows what the grid held.
        assertTrue(cells(activity).toString(), done.test(cells(activity)));
    }

    private static void switchOn(MainActivity activity) throws Exception {
        button(activity).performClick();
        // The grid shows only once switching on has finished; Ui.await fails after ten seconds.
        Ui.await(() -> grid(activity).getVisibility() == View.VISIBLE);
    }

    @Test
    public void switchOnDownloadsPlaysEditsAndSwitchOffClears() throws Exception {
        File root = LocalVideoTest.storage();
        ActivityController<MainActivity> controller = openLocalPage("随机视频");
        MainActivity activity = controller.get();
        assertEquals("开启", button(activity).getText().toString());
        assertEquals(View.GONE, grid(activity).getVisibility());

        switchOn(activity);
        assertEquals("关闭", button(activity).getText().toString());
        assertEquals(6, urls(activity).size());
        // First waits for a cell in progress, showing speed and then done/total, such as "12KB/s
        // 3.45KB/10.00KB". Then waits for every cell to read "下载成功" with its size.
        poll(activity, cells -> cells.stream().anyMatch(c -> c.matches(".* \\d+KB/s \\d+\\.\\d\\dKB/\\d+\\.\\d\\dKB")));
        poll(activity, cells -> cells.stream().allMatch(c -> c.matches(".* 下载成功 \\d+\\.\\d\\dKB")));
        File first = new File(root, "random/" + urls(activity).get(0).replaceAll(".*/", ""));
        // The size shown is the byte count divided by 1024, to two decimals: 2048 bytes give
        // "2.00KB".
        assertTrue(cells(activity).get(0).endsWith(String.format("%.2fKB", first.length() / 1024.0)));

        String played = urls(activity).get(0);
        grid(activity).performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(first.getPath(), play.getData().getPath());
        // Coming back from the player is expected to replace the played video with a new one, keep
        // six in all, and delete the played file.
        controller.pause().resume();
        Ui.await(() -> urls(activity).size() == 6 && !urls(activity).contains(played));
        assertFalse(first.exists());

        // Menu item 4 opens this page's edit bar. Two ticked cells should read "删除2个".
        shadowOf(activity).clickMenuItem(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_random_video_control_layout).getVisibility());
        grid(activity).performItemClick(null, 1, 1);
        grid(activity).performItemClick(null, 2, 2);
        assertEquals("删除2个", ((TextView) bar(activity, R.id.delete_tv)).getText().toString());
        // Back is expected to close the edit bar without finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.local_random_video_control_layout).getVisibility());
        shadowOf(activity).clickMenuItem(4);
        bar(activity, R.id.select_all_ll).performClick();
        assertEquals("删除6个", ((TextView) bar(activity, R.id.delete_tv)).getText().toString());
        List<String> before = urls(activity);
        // No dialog is confirmed here. The six videos are expected to be replaced by six new URLs,
        // none of them from before.
        bar(activity, R.id.del_ll).performClick();
        Ui.await(() -> urls(activity).size() == 6 && urls(activity).stream().noneMatch(before::contains));

        // Switching off is expected to hide and empty the grid and to leave the random folder
        // empty.
        button(activity).performClick();
        Ui.await(() -> grid(activity).getVisibility() == View.GONE);
        assertEquals("开启", button(activity).getText().toString());
        assertEquals(0, grid(activity).getAdapter().getCount());
        Thread.sleep(300);
        assertEquals(0, new File(root, "random").list().length);
    }

    @Test
    public void noPickLeavesTheSwitchOnAndAFailedDownloadShowsAsFailed() throws Exception {
        File root = LocalVideoTest.storage();
        ActivityController<MainActivity> controller = openLocalPage("随机视频");
        MainActivity activity = controller.get();
        // With the server stopped, no videos can be picked. The finally block restarts the server
        // even if the wait fails, so later tests can still reach it.
        StandInServer.stop();
        try {
            button(activity).performClick();
            Ui.await(() -> button(activity).getVisibility() == View.VISIBLE);
        } finally {
            StandInServer.start();
        }
        // The switch is expected to stay on, reading "已开启" and disabled, with no grid shown.
        assertEquals("已开启", button(activity).getText().toString());
        assertFalse(button(activity).isEnabled());
        assertEquals(View.GONE, grid(activity).getVisibility());

        // A plain file now sits where the random folder would go, so no download can be written
        // under it. createNewFile returns true only if nothing was at that path.
        assertTrue(new File(root, "random").createNewFile());
        // With the server back, resuming is expected to pick videos again, so the grid appears.
        controller.pause().resume();
        Ui.await(() -> grid(activity).getVisibility() == View.VISIBLE);
        // All six cells are expected to show a failed download with zero bytes.
        poll(activity, cells -> cells.size() == 6 && cells.stream().allMatch(c -> c.contains(" 下载失败 0.00B/0.00B")));
        button(activity).performClick();
        Ui.await(() -> grid(activity).getVisibility() == View.GONE);
    }

    @Test
    public void closingTheScreenEndsTheStateRefresh() throws Exception {
        ActivityController<MainActivity> controller = openLocalPage("随机视频");
        MainActivity activity = controller.get();
        switchOn(activity);
        // The adapter is kept so it can still be watched after its activity is gone.
        ListAdapter adapter = grid(activity).getAdapter();
        controller.pause().stop().destroy();
        int[] refreshes = {0};
        // The observer is added after destroy, so only changes made later are counted.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // Six seconds cover three 2 s refresh intervals, and none of them may notify the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, refreshes[0]);
    }
}
