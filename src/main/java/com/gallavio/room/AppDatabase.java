package com.gallavio.room;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.gallavio.transfer.upload.UploadQueue;

import app.download.PendingDownloadDao;
import app.migration.Migration3To4;

/**
 * The app's Room database: the queues of pending uploads and pending downloads. Its tables are
 * created by AppDatabase_Impl.
 */
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "app_database";

    /**
     * Migration3To4 reaches version 4; version 5 adds the two account flags that
     * PendingUploadDaoImpl reads and clears, so an older install's queues are kept on update.
     */
    static final int VERSION = 5;

    /** The two upload flags of version 5; rows from version 4 have neither set. */
    static final Migration UPLOAD_ACCOUNT_FLAGS = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `PendingUpload` ADD COLUMN `is_mandatory_email_not_set` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE `PendingUpload` ADD COLUMN `is_terms_and_condition_not_accepted` INTEGER NOT NULL DEFAULT 0");
        }
    };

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
                            .addMigrations(new Migration3To4(), UPLOAD_ACCOUNT_FLAGS)
                            .build();
                }
            }
        }
        return instance;
    }
}
