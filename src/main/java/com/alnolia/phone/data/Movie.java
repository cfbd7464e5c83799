package com.alnolia.phone.data;

import java.io.Serializable;

public class Movie implements Serializable {
    public int id;
    public String title;
    public String poster;
    public String score;
    /** The list price in yuan. */
    public double price;
    /** The pay service's product that sells the movie. */
    public int productId;
    /** The channel it belongs to. */
    public String type;
}
