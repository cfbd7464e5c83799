package com.alnolia.phone.data.remote;

/**
 * A remote download device of the user.
 */
public class Device {
    public String pid;
    public String name;
    /** The device's download folders, separated by ';'. */
    public String path_list;
}
