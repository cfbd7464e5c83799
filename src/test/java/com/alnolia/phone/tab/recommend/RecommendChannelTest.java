/*
 * Tests channel tabs of the recommend screen, reusing RecommendTest's launch, wait and view
 * helpers. One test adds 240 copies of an anime entry to StandInServer's catalogue to check the
 * tab's rows, its link to the filter page, paging of the list, the stop after seven pages, and a
 * reload on a second tap of the tab. The others check that the failure view's refresh recovers
 * after the server stops. They also check that a rebuilt view, or setting the user-visible hint
 * before the fragment is attached, leaves the page working.
 */
package com.alnolia.phone.tab.recommend;

import static com.alnolia.phone.tab.recommend.RecommendTest.awaitFailureView;
import static com.alnolia.phone.tab.recommend.RecommendTest.awaitRows;
import static com.alnolia.phone.tab.recommend.RecommendTest.emptyView;
import static com.alnolia.phone.tab.recommend.RecommendTest.launch;
import static com.alnolia.phone.tab.recommend.RecommendTest.rebuildTheView;
import static com.alnolia.phone.tab.recommend.RecommendTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alnolia.phone.MainActivity;
import com.alnolia.phone.Ui;
import com.alnolia.phone.tab.channel.filter.ChannelFilterFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.xiangchao.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import standin.StandInRunner;
import standin.StandInServer;

/** A channel page: a launcher tab per channel. */
@RunWith(StandInRunner.class)
public class RecommendChannelTest {

    /**
     * The load-more footer is taken as the adapter's last row, built fresh with getView rather
     * than read from the list's children.
     */
    private static View footer(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    @Test
    public void channelTabShowsItsHotDataAndTemplateAndLoadsAtMostSevenPages() throws Exception {
        JsonArray movies = StandInServer.catalogue.getAsJsonArray("movies");
        // A deep copy of the original movies array is kept so the finally block can put it back
        // over the enlarged one.
        JsonArray before = movies.deepCopy();
        for (int i = 1; i <= 240; i++) {
            JsonObject movie = movies.get(24).getAsJsonObject().deepCopy(); // an anime
            movie.addProperty("id", 1000 + i);
            movie.addProperty("title", "番外" + i);
            // The copies get ids 1001 to 1240, titles 番外1 to 番外240 and hot values 1 to 240.
            movie.addProperty("hot", i);
            movies.add(movie);
        }
        try {
            MainActivity activity = launch();
            Ui.tab(activity, "动漫");
            List<String> rows = awaitRows(activity, "动漫·高分");
            assertTrue(rows.containsAll(java.util.Arrays.asList("冒险", "热血", "治愈", "少年冒险团")));
            ListView list = shownList(activity);

            // Row 0 opens ChannelFilterFragment for the anime channel.
            list.getAdapter().getView(0, null, list).performClick();
            Intent filter = shadowOf(activity).getNextStartedActivity();
            assertEquals(ChannelFilterFragment.class.getName(), filter.getStringExtra("intent_fragment_name"));
            assertEquals("anime", filter.getStringExtra("channel_tab_info"));

            int hotRows = list.getAdapter().getCount();
            footer(list).performClick();
            // The first page adds 11 rows and each later page 10, so page n gives hotRows + 1 +
            // 10n rows: page 1 gives hotRows + 11, and page 7 gives hotRows + 71.
            Ui.await(() -> list.getAdapter().getCount() == hotRows + 11);
            for (int page = 2; page <= 7; page++) {
                int rowCount = hotRows + 1 + 10 * page;
                footer(list).performClick();
                Ui.await(() -> list.getAdapter().getCount() == rowCount);
            }
            // After the seventh page the footer is hidden, so no more pages can be requested.
            assertEquals(View.GONE, footer(list).getVisibility());
            rows = Ui.rowTexts(list);
            assertEquals("番外39", rows.get(rows.size() - 1));

            // a second tap on the tab reloads, and the list starts again from page 1
            Ui.tab(activity, "动漫");
            // The reload brings the list back to its rows before any paging, and one more footer
            // click loads page 1 again.
            Ui.await(() -> list.getAdapter().getCount() == hotRows);
            footer(list).performClick();
            Ui.await(() -> list.getAdapter().getCount() == hotRows + 11);
            rows = Ui.rowTexts(list);
            assertEquals("番外219", rows.get(rows.size() - 1));
        } finally {
            StandInServer.catalogue.add("movies", before);
        }
    }

    @Test
    public void serverDownShowsTheFailureViewWhoseRefreshRetries() throws Exception {
        MainActivity activity = launch();
        Ui.tab(activity, "电影");
        awaitRows(activity, "科幻");
        StandInServer.stop();
        try {
            // Clicks menu item 102 while the server is stopped, which must bring up the failure
            // view; finally restarts the server even if that wait fails.
            shadowOf(activity).clickMenuItem(102);
            awaitFailureView(activity);
        } finally {
            StandInServer.start();
        }
        // With the server back, refresh shows the list again, hides the empty view and restores
        // the 科幻 row.
        emptyView(activity).findViewById(R.id.empty_refresh).performClick();
        Ui.await(() -> shownList(activity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, emptyView(activity).getVisibility());
        assertTrue(Ui.rowTexts(shownList(activity)).contains("科幻"));
    }

    @Test
    public void aRebuiltViewAndAHintBeforeAttachLeaveThePageWorking() throws Exception {
        MainActivity activity = launch();
        Ui.tab(activity, "电影");
        awaitRows(activity, "科幻");
        rebuildTheView(activity, "科幻");
        // A fresh fragment that is not yet attached must accept setUserVisibleHint(true) without
        // throwing.
        new RecommendChannelFragment().setUserVisibleHint(true); // before it is attached
    }
}
