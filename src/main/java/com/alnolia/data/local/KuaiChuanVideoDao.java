package com.alnolia.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The kuaichuan_video table: the files the Wi-Fi transfer folder holds or receives.
 */
public class KuaiChuanVideoDao {

    public List<KuaiChuanVideo> find() {
        return query(null, null);
    }

    /**
     * The row of the path; null when there is none.
     */
    public KuaiChuanVideo findByPath(String path) {
        List<KuaiChuanVideo> videos = query("path = ?", new String[]{path});
        return videos.isEmpty() ? null : videos.get(0);
    }

    public void insert(KuaiChuanVideo video) {
        DatabaseHelper.getDatabase().insertWithOnConflict("kuaichuan_video", null, values(video),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void update(KuaiChuanVideo video) {
        DatabaseHelper.getDatabase().update("kuaichuan_video", values(video), "path = ?", new String[]{video.path});
    }

    public void deleteByPath(String path) {
        DatabaseHelper.getDatabase().delete("kuaichuan_video", "path = ?", new String[]{path});
    }

    private List<KuaiChuanVideo> query(String selection, String[] args) {
        List<KuaiChuanVideo> videos = new ArrayList<KuaiChuanVideo>();
        Cursor cursor = DatabaseHelper.getDatabase().query("kuaichuan_video", null, selection, args, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                KuaiChuanVideo video = new KuaiChuanVideo();
                video.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                video.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                video.displaySize = cursor.getFloat(cursor.getColumnIndexOrThrow("display_size"));
                video.realSize = cursor.getLong(cursor.getColumnIndexOrThrow("real_size"));
                video.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                video.isSending = cursor.getInt(cursor.getColumnIndexOrThrow("is_sending"));
                videos.add(video);
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    private static ContentValues values(KuaiChuanVideo video) {
        ContentValues values = new ContentValues();
        values.put("name", video.name);
        values.put("path", video.path);
        values.put("display_size", video.displaySize);
        values.put("real_size", video.realSize);
        values.put("status", video.status);
        values.put("is_sending", video.isSending);
        return values;
    }
}
