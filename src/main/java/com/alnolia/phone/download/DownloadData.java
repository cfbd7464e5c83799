package com.alnolia.phone.download;

/**
 * What a download is of: an episode's part, or a task's file.
 */
public class DownloadData {

    public static class DownloadEntry {
        public Episode episode;
        public Task task;
    }

    public static class Episode {
        public String episodeName;
        /** How many parts the episode comes in, and which one this is (from 0). */
        public int partSize;
        public int partIndex;
    }

    public static class Task {
        public String name;
    }
}
