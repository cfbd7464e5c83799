package com.alnolia.data.local;

/**
 * A file of the Wi-Fi transfer (快传) folder, or one being sent: a row of the kuaichuan_video table.
 */
public class KuaiChuanVideo {
    public String name;
    public String path;
    /** The size the sender shows, in bytes. */
    public float displaySize;
    /** The file's length in bytes. */
    public long realSize;
    /** 2 receiving, 3 done, 4 interrupted. */
    public int status;
    /** 1 for a file this device sends. */
    public int isSending;
}
