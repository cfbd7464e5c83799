package com.alnolia.phone.data.remote;

/**
 * A download task of a remote device.
 */
public class Task {
    public static final int STATE_CODE_WAITING = 0;
    public static final int STATE_CODE_DOWNLOADING = 1;
    public static final int STATE_CODE_PAUSING = 2;
    /** Waiting for the service's offline download to fetch the file first. */
    public static final int STATE_CODE_WAITING_DOWN_OFFLINE = 5;

    public long id;
    public String name;
    /** The file's size and how much of it the device has, in bytes. */
    public long size;
    public long downloaded;
    /** Bytes a second. */
    public long speed;
    public int state;
}
