package com.alnolia.data.local;

/**
 * A random video the download engine fetches ahead: a row of the random_video table.
 */
public class RandomVideo {
    /** The engine's state of its download; null until it is asked. */
    public DownloadTaskInfo taskInfo;
    /** The media's URL, the key of the video and of its download. */
    public String playUrl;
    public String title;
    public String poster;
}
