/*
 * Drives the launcher's home page under Robolectric against StandInServer, reading the row texts
 * of whichever page is visible and asserting on their order, on clicks, on dialogs and on toasts.
 * DataProxy keeps loaded hot data across launches, so it is cleared before each test.
 * StandInServer.catalogue is static and the runner shares one server across all tests, so each
 * test that edits it puts it back in a finally block. The helpers re-find the shown list on every
 * poll, so they keep working after a page's view is rebuilt.
 */
package com.alnolia.phone.tab.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.account.UserTokenProvider;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xiangchao.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

/** The home page: the launcher's first tab. */
@RunWith(StandInRunner.class)
public class RecommendTest {

    @Before
    public void forgetTheLoadedHotData() {
        // Without this, a launch could show hot data loaded by an earlier test instead of loading
        // it again.
        DataProxy.getInstance().setInfoHotData(null);
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its pages are attached
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The list of the page the launcher shows. */
    static ListView shownList(MainActivity activity) {
        // The manager can hold several pages at once; only a visible page whose view holds
        // lvVideoList counts, and the first such page wins.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isVisible() && page.getView().findViewById(R.id.lvVideoList) != null) {
                return (ListView) page.getView().findViewById(R.id.lvVideoList);
            }
        }
        throw new AssertionError("no list shown");
    }

    static List<String> awaitRows(MainActivity activity, String text) throws Exception {
        // shownList runs again on each poll, so a list replaced by a rebuilt view is read rather
        // than the old one; the rows returned are those at the moment the text first appears.
        Ui.await(() -> Ui.rowTexts(shownList(activity)).contains(text));
        return Ui.rowTexts(shownList(activity));
    }

    static View emptyView(MainActivity activity) {
        // The empty view is looked up from the list's parent, so it must sit beside the list in
        // the same layout.
        return ((View) shownList(activity).getParent()).findViewById(R.id.tab_hot_empty_view);
    }

    /** Waits for the shown page's failure view with its refresh button. */
    static void awaitFailureView(MainActivity activity) throws Exception {
        // The refresh button is found once and then polled, so this assumes the empty view is not
        // rebuilt while the test waits.
        View refresh = emptyView(activity).findViewById(R.id.empty_refresh);
        Ui.await(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals("加载失败", ((TextView) emptyView(activity).findViewById(R.id.empty_top_text)).getText().toString());
    }

    /**
     * Rebuilds the shown page's view: it shows the rows again. Then has the page reload while its
     * view is gone: once the view is back, 刷新 still reloads.
     */
    static void rebuildTheView(MainActivity activity, String row) throws Exception {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment page = null;
        // If several pages are visible, the last one in the manager's list is the one rebuilt.
        for (Fragment shown : manager.getFragments()) {
            page = shown.isVisible() ? shown : page;
        }
        // The first pass only detaches and reattaches the page. The second pass clicks item 102
        // before detaching, waits 1000 ms so the work it started can finish while the view is
        // gone, and clicks 102 again once the view is back.
        for (boolean loading : new boolean[]{false, true}) {
            if (loading) {
                shadowOf(activity).clickMenuItem(102);
            }
            manager.beginTransaction().detach(page).commitNow();
            Thread.sleep(loading ? 1000 : 0);
            Ui.idle();
            manager.beginTransaction().attach(page).commitNow();
            if (loading) {
                shadowOf(activity).clickMenuItem(102);
            }
            // Each pass ends only when the row shows in the list of the reattached view.
            awaitRows(activity, row);
        }
    }

    private static int trialRequests() {
        int count = 0;
        // posts accumulates over every test on the shared server, so callers compare counts taken
        // before and after instead of testing an absolute number.
        for (String post : StandInServer.posts.toArray(new String[0])) {
            count += post.startsWith("/user/trial") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void homeShowsBlocksTemplatesAndAdThenPullAndRefreshReload() throws Exception {
        // The count is taken before launching, so the later await sees only the trial requests of
        // this launch.
        int asked = trialRequests();
        MainActivity activity = launch();
        List<String> rows = awaitRows(activity, "推广：会员首月特惠");
        // The second await makes sure the later blocks have arrived before the order checks; the
        // ad row alone can show first.
        rows = awaitRows(activity, "动漫·高分");
        assertTrue(rows.indexOf("电影") < rows.indexOf("推广：会员首月特惠"));
        assertTrue(rows.indexOf("推广：会员首月特惠") < rows.indexOf("电视剧"));
        assertTrue(rows.indexOf("动漫") < rows.indexOf("电影·高分"));
        Ui.await(() -> trialRequests() > asked);
        Ui.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ListView list = shownList(activity);
        // the rows: the empty play-record row, 电影, then its first three movies
        ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list)).getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("id", 0));
        assertEquals(1, detail.getIntExtra("type", 0));
        assertEquals("长夜追踪", detail.getStringExtra("title"));

        // The helper edits block_order and a movie title in the shared catalogue, so a deep copy
        // is put back afterwards even if an assertion fails.
        JsonObject catalogue = StandInServer.catalogue.deepCopy();
        try {
            pullAndRefreshShowChanges(activity);
        } finally {
            StandInServer.catalogue = catalogue;
        }
    }

    /**
     * block_config decides the blocks and the template titles asked for; one without a block is
     * left out.
     */
    private static void pullAndRefreshShowChanges(MainActivity activity) throws Exception {
        ListView list = shownList(activity);
        // sports has no block in the catalogue, which is how the pull checks that an order entry
        // without a block is dropped.
        StandInServer.catalogue.getAsJsonObject("home").add("block_order",
                JsonParser.parseString("[\"anime\", \"sports\", \"movie\"]"));
        // a pull down that starts on the first block's first movie cell, which takes the touch
        ViewGroup row = (ViewGroup) list.getChildAt(list.getHeaderViewsCount() + 2);
        int x = row.getChildAt(1).getLeft() + 5;
        // The cell's top is relative to its row, so the row's top is added to get list
        // coordinates; both x and y land 5 px inside the cell.
        int top = row.getTop() + row.getChildAt(1).getTop() + 5;
        long time = SystemClock.uptimeMillis();
        // Down, then moves of 100 and 200 px downward, then up at 200 px, all with the same
        // timestamps.
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_UP, 200}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, event[0], x, top + event[1], 0));
        }
        // No detail page means the drag was taken as a pull and not as a click on the cell it
        // started on.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 电视剧 is not in the new block order, so its disappearance shows that the reload applied
        // the edited block_order.
        Ui.await(() -> !Ui.rowTexts(shownList(activity)).contains("电视剧"));
        List<String> rows = awaitRows(activity, "电影·高分");
        assertTrue(rows.indexOf("动漫") < rows.indexOf("电影"));
        assertFalse(rows.contains("sports") || rows.contains("电视剧·高分"));
        assertTrue(rows.indexOf("动漫·高分") < rows.indexOf("电影·高分"));

        StandInServer.catalogue.getAsJsonArray("movies").get(0).getAsJsonObject().addProperty("title", "长夜追踪2");
        // After the title in the catalogue changes, clicking item 102 must load again for the
        // renamed row to show.
        shadowOf(activity).clickMenuItem(102);
        awaitRows(activity, "长夜追踪2");
    }

    @Test
    public void aRebuiltViewAndAHintBeforeAttachLeaveThePageWorking() throws Exception {
        MainActivity activity = launch();
        awaitRows(activity, "动漫·高分");
        rebuildTheView(activity, "动漫·高分");
        // The test passes only if setting the hint on a fragment that has never been attached
        // returns without throwing.
        new RecommendFragment().setUserVisibleHint(true); // before it is attached
    }

    @Test
    public void storedCopyShowsWhileTheServerIsDownAndTheFailureViewRetries() throws Exception {
        // This launch runs with the server up, so the rows loaded here are what the later launches
        // can fall back on.
        awaitRows(launch(), "动漫");
        // Only the in-memory copy is dropped here, so the next launch has to use what is kept in
        // preferences.
        DataProxy.getInstance().setInfoHotData(null);
        StandInServer.stop();
        MainActivity activity;
        try {
            awaitRows(launch(), "星际远航");
            // Clearing the DataCache preferences as well as the memory copy leaves nothing stored,
            // so this launch must show the failure view.
            RuntimeEnvironment.getApplication().getSharedPreferences("DataCache", Context.MODE_PRIVATE).edit().clear().commit();
            DataProxy.getInstance().setInfoHotData(null);
            activity = launch();
            awaitFailureView(activity);
        } finally {
            // The server is restarted even when an assertion fails, because every later test
            // shares it.
            StandInServer.start();
        }
        // With the server back, the retry loads the rows and hides the empty view.
        emptyView(activity).findViewById(R.id.empty_refresh).performClick();
        awaitRows(activity, "星际远航");
        assertEquals(View.GONE, emptyView(activity).getVisibility());
    }

    @Test
    public void listedDeviceIsOfferedTheTrialOnceAndSignsIn() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device id set here is the same one added to the catalogue's trial devices just
        // below.
        shadowOf(telephony).setDeviceId("860000000000001");
        JsonArray devices = StandInServer.catalogue.getAsJsonObject("trial").getAsJsonArray("devices");
        devices.add("860000000000001");
        try {
            MainActivity activity = launch();
            Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("提示", shadowOf(dialog).getTitle().toString());
            String message = shadowOf(dialog).getMessage().toString();
            assertTrue(message.contains("7天") && message.contains("帐号：viewer\n") && message.contains("密码：viewer456"));
            // The dialog must stay showing after the back key, so it cannot be dismissed that way.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.await(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("viewer", UserManager.getInstance().getUser().username);

            int asked = trialRequests();
            Ui.tab(activity, "电影");
            launch();
            Ui.idle();
            // Neither switching tab nor launching again sends another trial request or shows a new
            // dialog, so the offer comes only once.
            assertEquals(asked, trialRequests());
            assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // remove(0) takes out the first entry, so this restores the list only if it was empty
            // before the add.
            devices.remove(0);
        }
    }

    @Test
    public void hotGameMenuOpensItsPageAndItsIconChangesOnReturn() throws Exception {
        // The controller is kept so the main activity can be paused and resumed later, as it is
        // when the game page is left.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(108);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        KankanToolbarFragmentActivity game = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, intent).setup().get();
        // The game page's content is expected to be a WebView as the first child of content_frame.
        WebView page = (WebView) ((ViewGroup) game.findViewById(R.id.content_frame)).getChildAt(0);
        assertEquals("https://portal.example/hotgame.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("游戏推荐", game.getSupportActionBar().getTitle());

        // Returning to the launcher has to swap the menu icon for its after_click drawable.
        controller.pause().resume();
        Ui.idle();
        assertEquals(R.drawable.action_bar_hotgame_normal_after_click,
                shadowOf(shadowOf(activity).getOptionsMenu().findItem(108).getIcon()).getCreatedFromResId());
    }

    @Test
    public void vipSeesNoAdsAndAnOutdatedAppIsToldToUpdate() throws Exception {
        UserManager.getInstance().login("demo", "demo123");
        Ui.await(() -> UserManager.getInstance().getUser() != null);
        User user = UserManager.getInstance().getUser();
        VipInfo vip = new VipInfo();
        vip.data = new VipInfo.Data();
        vip.data.type = 1;
        // Saving a VipInfo whose data.type is 1 for the signed-in user is what makes the home page
        // drop its ad.
        UserTokenProvider.getInstance().saveVipInfo(user, vip);
        try {
            MainActivity activity = launch();
            awaitRows(activity, "动漫·高分");
            // An absence cannot be awaited, so the test waits 500 ms to give a late ad row time to
            // arrive before checking.
            Thread.sleep(500);
            Ui.idle();
            assertFalse(Ui.rowTexts(shownList(activity)).contains("推广：会员首月特惠"));
        } finally {
            // The VIP info is cleared even on failure, so later tests see a user who is not VIP.
            UserTokenProvider.getInstance().saveVipInfo(user, null);
        }

        DataProxy.getInstance().setInfoHotData(null);
        // min_version 9.0 must rank above the app's version, since the launch is expected to
        // toast; the rows still load after the toast.
        StandInServer.catalogue.getAsJsonObject("home").addProperty("min_version", "9.0");
        try {
            MainActivity activity = launch();
            Ui.await(() -> "请检查更新，升级后便可使用".equals(ShadowToast.getTextOfLatestToast()));
            awaitRows(activity, "电影");
        } finally {
            StandInServer.catalogue.getAsJsonObject("home").addProperty("min_version", "1.0.0");
        }
    }
}
