package com.alnolia.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The random_video table: the random videos kept for the random video page.
 */
public class RandomVideoDao {

    public List<RandomVideo> find() {
        List<RandomVideo> videos = new ArrayList<RandomVideo>();
        Cursor cursor = DatabaseHelper.getDatabase().query("random_video", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                RandomVideo video = new RandomVideo();
                video.playUrl = cursor.getString(cursor.getColumnIndexOrThrow("play_url"));
                video.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                video.poster = cursor.getString(cursor.getColumnIndexOrThrow("poster"));
                videos.add(video);
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    public void insert(RandomVideo video) {
        ContentValues values = new ContentValues();
        values.put("play_url", video.playUrl);
        values.put("title", video.title);
        values.put("poster", video.poster);
        DatabaseHelper.getDatabase().insertWithOnConflict("random_video", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void delete(RandomVideo video) {
        DatabaseHelper.getDatabase().delete("random_video", "play_url = ?", new String[]{video.playUrl});
    }
}
