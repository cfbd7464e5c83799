package com.alnolia.data.local;

/**
 * A play: an online movie, or a local file (an offline record, keyed by its path).
 */
public class PlayRecord {
    public String path;
    public int movieId;
    public String title;
    public String poster;
    public boolean online;
    /** When it was played, in milliseconds. */
    public long time;
}
