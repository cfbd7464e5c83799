package com.alnolia.phone.data.advertisement;

/**
 * An ad as the ad service gives it for a place, such as the home list.
 */
public class Advertisement {
    public String position;
    public String title;
    public String image;
}
