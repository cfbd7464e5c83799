package com.alnolia.data.local;

/**
 * The download engine's view of a task.
 */
public class DownloadTaskInfo {
    /** 0 waiting, 1 running, 2 paused, 3 done, 4 failed. */
    public int state;
    /** Bytes a second. */
    public int downloadRate;
    public long fileSize;
    public long downloadedSize;
}
