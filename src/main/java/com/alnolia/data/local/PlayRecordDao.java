package com.alnolia.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The play_record table: online rows are the account's, offline rows the local plays.
 */
public class PlayRecordDao {

    public static int OfflinePlayRecordCount;

    /**
     * Stores the play; a play of the same path replaces the earlier one.
     */
    public void insert(PlayRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.path);
        values.put("movie_id", record.movieId);
        values.put("title", record.title);
        values.put("poster", record.poster);
        values.put("online", record.online ? 1 : 0);
        values.put("time", record.time);
        DatabaseHelper.getDatabase().insertWithOnConflict("play_record", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The newest plays first, at most count of them.
     */
    public List<PlayRecord> findNewest(int count) {
        List<PlayRecord> records = new ArrayList<PlayRecord>();
        Cursor cursor = DatabaseHelper.getDatabase().query("play_record", null, null, null, null, null,
                "time DESC, _id DESC", String.valueOf(count));
        try {
            while (cursor.moveToNext()) {
                PlayRecord record = new PlayRecord();
                record.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                record.movieId = cursor.getInt(cursor.getColumnIndexOrThrow("movie_id"));
                record.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                record.poster = cursor.getString(cursor.getColumnIndexOrThrow("poster"));
                record.online = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
                record.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    public void deleteAllOnline() {
        DatabaseHelper.getDatabase().delete("play_record", "online = ?", new String[]{"1"});
    }
}
