package com.alnolia.data.local;

import java.io.Serializable;

/**
 * A video file found on storage: a row of the local_video table.
 */
public class LocalVideo implements Serializable {
    public String path;
    public String name;
    /** The file size in bytes. */
    public long size;
    /** 1 not played yet, 2 played. */
    public int status = 1;
}
