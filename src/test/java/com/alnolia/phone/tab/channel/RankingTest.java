/*
 * Drives the ranking screen under Robolectric in two ways: as the 排行 tab inside MainActivity, and
 * as RankingFragment hosted alone in KankanToolbarFragmentActivity, with data from StandInServer.
 * Helpers open the screen, wait for the tab row to gain children, and find the ViewPager page
 * currently scrolled into view. The tests check that tabs and pager stay in step, that a row
 * starts DetailActivity, and that the empty view's refresh recovers from offline and
 * failing-server loads. They also check the channel popup's targets, and that stopping mid-load or
 * rebuilding the view still leaves exactly three list fragments.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;
import com.alnolia.phone.tab.channel.ranking.RankListFragment;
import com.alnolia.phone.tab.channel.ranking.RankingFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRunner;
import standin.StandInServer;

/** The rankings. */
@RunWith(StandInRunner.class)
public class RankingTest {

    private static KankanToolbarFragmentActivity openRanking() {
        // Names RankingFragment in the intent_fragment_name extra so the toolbar activity hosts it
        // alone; setup() takes the activity all the way to visible before returning.
        return Robolectric.buildActivity(KankanToolbarFragmentActivity.class, new Intent()
                .putExtra("intent_fragment_name", RankingFragment.class.getName())).setup().get();
    }

    private static ViewGroup awaitTabs(android.app.Activity activity) throws Exception {
        final ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.ranking_tab_layout);
        // Waits for the tab row to gain children instead of assuming the load finished during
        // setup.
        Ui.await(() -> tabs.getChildCount() > 0);
        return tabs;
    }

    private static ListView shownList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps neighbouring pages as children too, so the page on screen is the one
            // whose left edge equals the pager's scroll offset.
            if (page.getLeft() == pager.getScrollX()) {
                return (ListView) page.findViewById(R.id.lv_ranking);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void tabsAndListsFollowClicksAndSwipes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tab(activity, "排行");
        ViewGroup tabs = awaitTabs(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_ranking_viewpager);
        // There are three tabs, the second labelled 电视剧, and the first is checked on arrival.
        assertEquals(3, tabs.getChildCount());
        assertEquals("电视剧", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
        // Idling lets the first list's adapter fill before its first row is read.
        Ui.idle();
        assertEquals("星际远航", ((RankingInfo.RankList) shownList(pager).getAdapter().getItem(0)).title);

        // A tab click must move the pager; in the other direction, moving the pager without
        // animation must check the matching tab and uncheck the previous one.
        tabs.getChildAt(1).performClick();
        Ui.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) tabs.getChildAt(1)).isChecked());

        pager.setCurrentItem(2, false);
        Ui.idle();
        assertTrue(((RadioButton) tabs.getChildAt(2)).isChecked());
        assertTrue(!((RadioButton) tabs.getChildAt(1)).isChecked());
    }

    @Test
    public void itemOpensDetailWithIdTypeAndTitle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tab(activity, "排行");
        awaitTabs(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_ranking_viewpager);
        pager.setCurrentItem(1, false);
        Ui.idle();
        ListView list = shownList(pager);
        // Clicks the second row of the second list; the started intent carries that row's id, type
        // and title, and the detail screen shows them at the start of its text.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(209, intent.getIntExtra("id", 0));
        assertEquals(2, intent.getIntExtra("type", 0));
        assertEquals("长安月", intent.getStringExtra("title"));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The detail text is read as the first child of the content root.
        TextView shown = (TextView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("长安月\n影片 209  类型 2"));
    }

    @Test
    public void offlineOrFailingServerShowsRefreshThatRetries() throws Exception {
        // The active network is kept so it can be restored after a null network simulates being
        // offline.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Opened offline, the screen shows 加载失败 with the refresh button visible.
        KankanToolbarFragmentActivity activity = openRanking();
        View empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("加载失败", ((TextView) empty.findViewById(R.id.empty_top_text)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_refresh).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back but the server stopped, refresh must fail again and show the
        // refresh button once more. The finally block restarts the server even if that wait fails.
        StandInServer.stop();
        try {
            empty.findViewById(R.id.empty_refresh).performClick();
            Ui.await(() -> empty.findViewById(R.id.empty_refresh).getVisibility() == View.VISIBLE);
        } finally {
            StandInServer.start();
        }
        // With the server running again, refresh loads the tabs and hides the empty view.
        empty.findViewById(R.id.empty_refresh).performClick();
        awaitTabs(activity);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void channelPopupOpensAChannelOrTheRanking() throws Exception {
        KankanToolbarFragmentActivity activity = openRanking();
        awaitTabs(activity);
        activity.findViewById(R.id.channel_content_entry).performClick();
        // The latest popup's content is the channel grid; position 1 opens ChannelFilterFragment
        // for teleplay and finishes the ranking screen.
        GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        grid.performItemClick(null, 1, 1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelFilterFragment.class.getName(), intent.getStringExtra("intent_fragment_name"));
        assertEquals("teleplay", intent.getStringExtra("channel_tab_info"));
        assertTrue(activity.isFinishing());

        activity = openRanking();
        awaitTabs(activity);
        activity.findViewById(R.id.channel_content_entry).performClick();
        grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The grid's last entry leads back to RankingFragment itself.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals(RankingFragment.class.getName(),
                shadowOf(activity).getNextStartedActivity().getStringExtra("intent_fragment_name"));
    }

    /** Stops the screen while the rankings load and brings it back: the tabs come. */
    private static void stopMidLoad(ActivityController<? extends FragmentActivity> screen) throws Exception {
        // The stop comes straight after resume and before any idling, so the load is still pending
        // when the screen stops and completes while it is stopped. The tabs must still appear
        // after restart.
        screen.pause().stop();
        Ui.idle();
        screen.restart().resume();
        awaitTabs(screen.get());
    }

    /** Rebuilds the page's view: the tabs come again, over one set of lists. */
    private static void rebuildKeepsOneSetOfLists(FragmentActivity activity, Class<?> page) throws Exception {
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            if (page.isInstance(fragment)) {
                // Detaching and reattaching with commitNow tears down and recreates the fragment's
                // view at once, while the fragment instance stays the same.
                manager.beginTransaction().detach(fragment).commitNow();
                manager.beginTransaction().attach(fragment).commitNow();
            }
        }
        awaitTabs(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.channel_ranking_viewpager);
        Ui.await(() -> pager.getChildCount() > 0);
        int lists = 0;
        // Counts the RankListFragment instances that the activity's manager lists; any count other
        // than three fails, for example when a rebuild adds a second set.
        for (Fragment fragment : manager.getFragments()) {
            lists += fragment instanceof RankListFragment ? 1 : 0;
        }
        assertEquals(3, lists);
    }

    @Test
    public void rankingScreenStoppedWhileLoadingLoadsOnReturnAndKeepsOneSetOfLists() throws Exception {
        // Stops at resume instead of using setup(), so stopMidLoad can interrupt before visible(),
        // which is called only afterwards.
        ActivityController<KankanToolbarFragmentActivity> screen = Robolectric.buildActivity(KankanToolbarFragmentActivity.class,
                new Intent().putExtra("intent_fragment_name", RankingFragment.class.getName())).create().start().resume();
        stopMidLoad(screen);
        rebuildKeepsOneSetOfLists(screen.visible().get(), RankingFragment.class);
    }

    @Test
    public void rankingTabStoppedWhileLoadingLoadsOnReturnAndKeepsOneSetOfLists() throws Exception {
        // Inside MainActivity the ranking page is RankingRecommendFragment, so that is the class
        // detached and reattached.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.tab(main.get(), "排行");
        stopMidLoad(main);
        rebuildKeepsOneSetOfLists(main.get(), RankingRecommendFragment.class);
    }
}
