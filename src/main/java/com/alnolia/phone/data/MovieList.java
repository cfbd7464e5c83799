package com.alnolia.phone.data;

/**
 * One page of a movie list and its place among all pages.
 */
public class MovieList {
    public int totalItems;
    public int totalPages;
    public int pageIndex;
    public int itemsPerPage;
    public Movie[] items;
}
