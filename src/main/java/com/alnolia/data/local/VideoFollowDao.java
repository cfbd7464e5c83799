package com.alnolia.data.local;

/**
 * The video_follow table: online rows are the account's followed (booked) movies.
 */
public class VideoFollowDao {

    public void deleteAllOnline() {
        DatabaseHelper.getDatabase().delete("video_follow", "online = ?", new String[]{"1"});
    }
}
