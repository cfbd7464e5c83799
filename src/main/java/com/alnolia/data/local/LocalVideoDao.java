package com.alnolia.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The local_video table: the videos the scan and the import found.
 */
public class LocalVideoDao {

    public List<LocalVideo> find() {
        List<LocalVideo> videos = new ArrayList<LocalVideo>();
        Cursor cursor = DatabaseHelper.getDatabase().query("local_video", null, null, null, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                LocalVideo video = new LocalVideo();
                video.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                video.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                video.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
                video.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                videos.add(video);
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    /**
     * Stores the video unless its path is stored already; false then.
     */
    public boolean insert(LocalVideo video) {
        return DatabaseHelper.getDatabase().insertWithOnConflict("local_video", null, values(video),
                SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void update(LocalVideo video) {
        DatabaseHelper.getDatabase().update("local_video", values(video), "path = ?", new String[]{video.path});
    }

    public void deleteByPath(String path) {
        DatabaseHelper.getDatabase().delete("local_video", "path = ?", new String[]{path});
    }

    private static ContentValues values(LocalVideo video) {
        ContentValues values = new ContentValues();
        values.put("path", video.path);
        values.put("name", video.name);
        values.put("size", video.size);
        values.put("status", video.status);
        return values;
    }
}
