package com.alnolia.phone.tab.recommend.info;

import com.alnolia.phone.data.Movie;

/**
 * A block of movies; its InfoBlockConfig of the same block_id gives its title and place.
 */
public class InfoBlocks {
    public String block_id;
    public Movie[] movies;
}
