package com.alnolia.phone.player;

import com.alnolia.phone.data.MovieList;

/**
 * Gives a VIP list, which carries only its items and total count, the paging of a movie list.
 */
public final class VipMovieConverter {

    private VipMovieConverter() {
    }

    /**
     * For example, 14 items in all at page 2 of size 12 give pageIndex 2, itemsPerPage 12 and
     * totalPages 2. A null list stays null.
     */
    public static MovieList convert(MovieList list, int pageIndex, int pageSize) {
        if (list != null) {
            list.pageIndex = pageIndex;
            list.itemsPerPage = pageSize;
            list.totalPages = (list.totalItems + pageSize - 1) / pageSize;
        }
        return list;
    }
}
