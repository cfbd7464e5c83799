/*
 * Tests a channel's filter page, its paged list and the filter result screen against
 * StandInServer's catalogue. open builds the activity for a channel and stores the activity, list
 * and unwrapped adapter in fields that header, choose, pullUp and titles then read, so open runs
 * first. Each adapter row groups several movie cells; titles flattens the visible ones, which is
 * how page sizes are counted. Tests that stop the server or edit the catalogue restore it in
 * finally.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.alnolia.phone.KankanToolbarFragmentActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.tab.channel.filter.ChannelFilterAdapter;
import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;
import com.alnolia.phone.widget.filter.FilterView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

/** A channel's filter page and its result screen. */
@RunWith(StandInRunner.class)
public class ChannelFilterTest {

    /**
     * Set by open, or by hand in tests that build the activity themselves; JUnit makes a new
     * instance per test, so these start null.
     */
    private KankanToolbarFragmentActivity activity;
    private XListView list;
    private ChannelFilterAdapter adapter;

    private void open(String channel) throws Exception {
        activity = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, new Intent()
                .putExtra("intent_fragment_name", ChannelFilterFragment.class.getName())
                .putExtra("channel_tab_info", channel)).setup().get();
        list = (XListView) activity.findViewById(R.id.channel_filter_xlistview);
        // XListView wraps its adapter for header and footer views, so the filter adapter is
        // unwrapped to count rows; the wait covers the first page arriving from the server.
        adapter = (ChannelFilterAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Ui.await(() -> adapter.getCount() > 0);
    }

    /**
     * Searches only the list's attached children, so the header must still be on screen; it fails
     * loudly instead of returning null.
     */
    private FilterView header() {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof FilterView) {
                return (FilterView) list.getChildAt(i);
            }
        }
        throw new AssertionError("no filter header");
    }

    /** Taps the value of the filter row; rows are in filter order, the sort first. */
    private void choose(int row, String label) {
        // Each header row's first child holds one TextView per value, and the tap goes to the
        // first one whose text equals the label.
        ViewGroup values = (ViewGroup) ((ViewGroup) header().getChildAt(row)).getChildAt(0);
        for (int i = 0; i < values.getChildCount(); i++) {
            if (((TextView) values.getChildAt(i)).getText().toString().equals(label)) {
                values.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no value " + label);
    }

    /**
     * Twenty 400-pixel scrolls, 8000 in all, reach the bottom; the idle scroll state is then
     * reported, which the list acts on to load the next page.
     */
    private void pullUp() {
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(400);
        }
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Builds each row view anew through getView and keeps only the titles of visible cells, since
     * hidden cells pad a short last row. The counts fit three cells to a row: 14 titles fill 5
     * rows.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int row = 0; row < adapter.getCount(); row++) {
            ViewGroup cells = (ViewGroup) adapter.getView(row, null, list);
            for (int i = 0; i < cells.getChildCount(); i++) {
                if (cells.getChildAt(i).getVisibility() == View.VISIBLE) {
                    titles.add(((TextView) cells.getChildAt(i).findViewById(R.id.movie_title)).getText().toString());
                }
            }
        }
        return titles;
    }

    @Test
    public void filtersShowAndPagesLoadUntilTheLast() throws Exception {
        open("movie");
        // Four filter rows, with the sort row first.
        assertEquals(4, header().getChildCount());
        assertEquals("最热", ((TextView) ((ViewGroup) ((ViewGroup) header().getChildAt(0)).getChildAt(0))
                .getChildAt(0)).getText().toString());
        assertEquals(4, adapter.getCount());
        assertEquals("星际远航", titles().get(0));

        // One more page takes the list from 4 rows to 5 and 14 titles. A further idle report loads
        // nothing, showing that the last page was reached.
        pullUp();
        Ui.await(() -> adapter.getCount() == 5);
        assertEquals(14, titles().size());
        assertEquals("孤岛信号", titles().get(13));
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Ui.idle();
        assertEquals(5, adapter.getCount());
    }

    @Test
    public void filterChangeReloadsFromPageOneAndNoMatchSaysSo() throws Exception {
        open("movie");
        // Changing a filter reloads from page one instead of appending: the 4 matches fill 2 rows.
        choose(2, "美国");
        Ui.await(() -> adapter.getCount() == 2);
        assertEquals("[星际远航, 长夜追踪, 午夜列车, 疯狂假期]", titles().toString());

        // When a further filter matches nothing, the empty view shows its message without a
        // refresh button and the adapter is empty.
        choose(1, "爱情");
        View empty = activity.findViewById(R.id.channel_filter_empty_view);
        Ui.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("无相关影片", ((TextView) empty.findViewById(R.id.empty_top_text)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.empty_refresh).getVisibility());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void failingServerShowsRefreshAndAFailedPageIsAskedAgain() throws Exception {
        // The server is down before the activity is built, so the first load fails and the empty
        // view offers refresh; no load-more text appears anywhere in the window.
        StandInServer.stop();
        try {
            activity = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, new Intent()
                    .putExtra("intent_fragment_name", ChannelFilterFragment.class.getName())
                    .putExtra("channel_tab_info", "anime")).setup().get();
            View refresh = activity.findViewById(R.id.empty_refresh);
            Ui.await(() -> refresh.isShown());
        } finally {
            StandInServer.start();
        }
        List<String> shown = new ArrayList<String>();
        Ui.texts(activity.getWindow().getDecorView(), shown);
        assertFalse(shown.toString(), shown.contains("加载更多"));
        activity.findViewById(R.id.empty_refresh).performClick();
        // list and adapter are looked up here because this test built the activity directly rather
        // than through open.
        list = (XListView) activity.findViewById(R.id.channel_filter_xlistview);
        adapter = (ChannelFilterAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Ui.await(() -> adapter.getCount() > 0);
        assertEquals("少年冒险团", titles().get(0));

        open("movie");
        // A failed next page shows a toast; after the restart the same pull fetches that page and
        // ends with the same 5 rows and 14th title as a clean run.
        StandInServer.stop();
        try {
            pullUp();
            Ui.await(() -> "获取影片失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.start();
        }
        pullUp();
        Ui.await(() -> adapter.getCount() == 5);
        assertEquals("孤岛信号", titles().get(13));
    }

    @Test
    public void baseMenuItemsReachTheUpdateCheck() throws Exception {
        // The shared catalogue is given a newer update version, which is set back in finally; menu
        // item 100 then leads to the update dialog titled with that version.
        StandInServer.catalogue.getAsJsonObject("update").addProperty("version", "1.2.0");
        try {
            open("movie");
            shadowOf(activity).clickMenuItem(100);
            Ui.await(() -> "发现新版本 1.2.0".equals(String.valueOf(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        } finally {
            StandInServer.catalogue.getAsJsonObject("update").addProperty("version", "1.0.0");
        }
    }

    @Test
    public void vipChannelPagesTheVipList() throws Exception {
        // The vip channel pages like movie: 4 rows first, then 14 titles after one pull.
        open("vip");
        assertEquals(4, adapter.getCount());
        assertEquals("星际远航", titles().get(0));
        pullUp();
        Ui.await(() -> adapter.getCount() == 5);
        assertEquals(14, titles().size());
    }

    @Test
    public void resultScreenShowsChipsThatClearAndRefilterReturns() throws Exception {
        open("movie");
        // Picks a sort and a region, then opens the result screen for a result with
        // ChannelFilterFragment.requestCode.
        choose(0, "评分");
        choose(2, "美国");
        Ui.await(() -> "长夜追踪".equals(titles().get(0)));
        shadowOf(activity).clickMenuItem(R.id.action_filter_result);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChannelFilterFragment.requestCode, started.requestCode);
        Intent intent = started.intent;

        Activity result = Robolectric.buildActivity(KankanToolbarFragmentActivity.class, intent).setup().get();
        ViewGroup chips = (ViewGroup) result.findViewById(R.id.channel_filter_result_filter_items_layout);
        GridView grid = (GridView) result.findViewById(R.id.channel_movie_grid);
        Ui.await(() -> grid.getAdapter().getCount() == 4);
        // Of the three chips, the chosen sort and region are children 1 and 2, in the order they
        // were picked.
        assertEquals(3, chips.getChildCount());
        assertEquals("评分", ((TextView) chips.getChildAt(1)).getText().toString());
        assertEquals("美国", ((TextView) chips.getChildAt(2)).getText().toString());
        assertEquals("长夜追踪", ((Movie) grid.getAdapter().getItem(0)).title);

        // Clicking a chip drops that filter and refilters in place. Clicking the last remaining
        // filter chip finishes the result screen, with a result code equal to requestCode, while
        // the filter page stays open.
        chips.getChildAt(1).performClick();
        Ui.await(() -> "星际远航".equals(((Movie) grid.getAdapter().getItem(0)).title));
        assertEquals(2, chips.getChildCount());

        chips.getChildAt(1).performClick();
        assertTrue(result.isFinishing());
        assertEquals(ChannelFilterFragment.requestCode, shadowOf(result).getResultCode());
        assertFalse(activity.isFinishing());
    }

    /**
     * Blank movies, used only for the adapter's row arithmetic.
     */
    private static List<Movie> movies(int count) {
        List<Movie> movies = new ArrayList<Movie>();
        for (int i = 0; i < count; i++) {
            movies.add(new Movie());
        }
        return movies;
    }

    @Test
    public void adapterRowsComeFromTheGivenAndTheReplacingMovies() {
        // 4 movies make 2 rows and 2 movies make 1, which matches three cells to a row rounded up.
        // replaceMovies swaps the data: appending would have given 6 movies and 2 rows.
        ChannelFilterAdapter rows = new ChannelFilterAdapter(RuntimeEnvironment.getApplication(), movies(4));
        assertEquals(2, rows.getCount());
        rows.replaceMovies(movies(2), "movie");
        assertEquals(1, rows.getCount());
    }
}
