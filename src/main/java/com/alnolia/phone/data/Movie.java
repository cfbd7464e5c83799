package com.alnolia.phone.data;

public class Movie {
    public int id;
    public String title;
    public String poster;
    public String score;
    /** The channel it belongs to. */
    public String type;
}
