package com.gallavio.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.gallavio.transfer.upload.UploadQueue;

import app.download.PendingDownloadDao;

/**
 * The app's Room database: the queues of pending uploads and pending downloads. Its tables are
 * created by AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app_database";

    private static volatile AppDatabase instance;

    public abstract UploadQueue getUploadDao();

    public abstract PendingDownloadDao getDownloadDao();

    /** One database per process, opened on the first call; thumbnails ask it for their upload marks on the UI thread. */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }
}
