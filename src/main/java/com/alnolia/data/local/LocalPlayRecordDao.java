package com.alnolia.data.local;

import android.database.Cursor;

/**
 * The offline rows of the play_record table, keyed by the played file's path.
 */
public class LocalPlayRecordDao extends PlayRecordDao {

    private static final String WHERE_PATH = "path = ? AND online = 0";

    /**
     * The play of the path; null when it was never played.
     */
    public LocalPlayRecord findByPath(String path) {
        Cursor cursor = DatabaseHelper.getDatabase().query("play_record", new String[]{"title", "time"},
                WHERE_PATH, new String[]{path}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LocalPlayRecord record = new LocalPlayRecord();
            record.path = path;
            record.title = cursor.getString(0);
            record.time = cursor.getLong(1);
            return record;
        } finally {
            cursor.close();
        }
    }

    public void deleteByPath(String path) {
        DatabaseHelper.getDatabase().delete("play_record", WHERE_PATH, new String[]{path});
    }
}
