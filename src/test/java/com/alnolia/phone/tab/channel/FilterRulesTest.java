/*
 * Checks two pieces of filter-page logic in isolation: how ChannelFilterAdapter.groupIntoRows
 * splits a movie list into rows, and what FilterMovieLoader reports after a result arrives. The
 * loader's handleResult is reached through reflection.
 */
package com.alnolia.phone.tab.channel;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.tab.channel.filter.ChannelFilterAdapter;
import com.alnolia.phone.tab.channel.filter.FilterMovieLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the filter page rests on: rows of three, the last index and unpaged results. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * Builds count new Movie objects, each with an id equal to its index.
     */
    private static Movie[] movies(int count) {
        Movie[] movies = new Movie[count];
        for (int i = 0; i < count; i++) {
            movies[i] = new Movie();
            movies[i].id = i;
        }
        return movies;
    }

    @Test
    public void groupsMoviesIntoRowsOfThree() {
        ChannelFilterAdapter adapter = new ChannelFilterAdapter(RuntimeEnvironment.getApplication(), null);
        List<Integer> sizes = new ArrayList<Integer>();
        // Seven movies split into rows of three give 3, 3 and then 1, so a partial last row is
        // kept rather than dropped.
        for (List<Movie> row : adapter.groupIntoRows(Arrays.asList(movies(7)))) {
            sizes.add(row.size());
        }
        assertEquals("[3, 3, 1]", sizes.toString());
        // An empty list yields no rows at all, not one empty row.
        assertEquals(0, adapter.groupIntoRows(Collections.<Movie>emptyList()).size());
    }

    @Test
    public void lastIndexAndUnpagedResultAsOnePage() throws Exception {
        FilterMovieLoader loader = new FilterMovieLoader(new Handler(Looper.getMainLooper()));
        // Before any result arrives, the loader reports -1, so no index counts as loaded.
        assertEquals(-1, loader.getLastIndex());
        Method handleResult = FilterMovieLoader.class.getDeclaredMethod("handleResult", MovieList.class);
        handleResult.setAccessible(true);

        MovieList page = new MovieList();
        page.totalItems = 30;
        page.totalPages = 3;
        page.items = movies(12);
        handleResult.invoke(loader, page);
        // The last index is the item count minus one: 12 movies give 11, whatever totalItems (30)
        // and totalPages (3) say.
        assertEquals(11, loader.getLastIndex());

        // A result with no totals set counts as one page, with its item count as the total: 5
        // items give 1 page, a total of 5 and a last index of 4.
        MovieList unpaged = new MovieList();
        unpaged.items = movies(5);
        // The loader's list is cleared first so that the expected last index of 4 counts only
        // these unpaged items.
        loader.getMovies().clear();
        handleResult.invoke(loader, unpaged);
        assertEquals(1, loader.getTotalPages());
        assertEquals(5, loader.getTotalCount());
        assertEquals(4, loader.getLastIndex());
    }
}
