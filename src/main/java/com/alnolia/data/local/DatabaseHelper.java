package com.alnolia.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnolia.phone.app.PhoneKankanApplication;

/**
 * The app's one database: every table the DAOs of this package use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "kankan.db";
    private static final int VERSION = 1;

    private static DatabaseHelper instance;

    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * The database of the running application.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (instance == null || instance.context != PhoneKankanApplication.instance) {
            instance = new DatabaseHelper(PhoneKankanApplication.instance);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE play_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE,"
                + " movie_id INTEGER, title TEXT, poster TEXT, online INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE video_collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, movie_id INTEGER, title TEXT, online INTEGER)");
        db.execSQL("CREATE TABLE video_follow (_id INTEGER PRIMARY KEY AUTOINCREMENT, movie_id INTEGER, title TEXT, online INTEGER)");
        db.execSQL("CREATE TABLE local_video (path TEXT UNIQUE, name TEXT, size INTEGER, status INTEGER)");
        db.execSQL("CREATE TABLE kuaichuan_video (path TEXT UNIQUE, name TEXT, display_size REAL,"
                + " real_size INTEGER, status INTEGER, is_sending INTEGER)");
        db.execSQL("CREATE TABLE random_video (_id INTEGER PRIMARY KEY AUTOINCREMENT, play_url TEXT UNIQUE, title TEXT, poster TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
