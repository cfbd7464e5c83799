package com.alnolia.phone.tab.recommend.info;

/**
 * A movie on the poster; type is its channel.
 */
public class InfoTopBlock {
    public int movieid;
    public String type;
    public String title;
    public String poster;
}
