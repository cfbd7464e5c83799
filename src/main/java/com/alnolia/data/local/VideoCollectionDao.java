package com.alnolia.data.local;

/**
 * The video_collection table: online rows are the account's collected movies.
 */
public class VideoCollectionDao {

    public static int OfflineCollectionRecordCount;

    public void deleteAllOnline() {
        DatabaseHelper.getDatabase().delete("video_collection", "online = ?", new String[]{"1"});
    }
}
