/*
 * Builds the SQLite side of AppDatabase: an open helper that creates both queue tables, an
 * invalidation tracker over them, and lazily created DAOs. When Room opens the file, the delegate
 * runs createAllTables on a new file or the registered migrations on an older one, then runs
 * onOpen.
 */
package com.gallavio.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.gallavio.transfer.upload.PendingUploadDaoImpl;
import com.gallavio.transfer.upload.UploadQueue;

import app.download.PendingDownloadDao;
import app.download.PendingDownloadRoomDao;

/**
 * AppDatabase as Room builds it (Room.databaseBuilder looks this class up by name): the schema of
 * the PendingUpload and PendingDownload tables that the two DAOs read and write.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Room stores this hash in the file and compares it on each open, so it follows VERSION;
     * version 5 gives app_database_v5.
     */
    private static final String IDENTITY_HASH = "app_database_v" + VERSION;

    private volatile UploadQueue uploadDao;
    private volatile PendingDownloadDao downloadDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(VERSION) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // The two account-flag columns here are the ones UPLOAD_ACCOUNT_FLAGS adds, so new
                // and migrated installs end up with the same columns. The composite key allows one
                // row per item and refreshable.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, `is_mandatory_email_not_set` INTEGER NOT NULL, `is_terms_and_condition_not_accepted` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `PendingUpload`");
                db.execSQL("DROP TABLE IF EXISTS `PendingDownload`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            /** Room asks after each migration; Room 2.5's default throws. The tables are the ones above. */
            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                // No column is checked here, so createAllTables, the migrations and the DAOs'
                // queries must be kept in step by hand.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // The database is stored before the tracker is set up, because the tracker
                // installs its triggers through this connection.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The helper is passed to the configured factory, which opens the named file and calls
        // back on create, upgrade and open.
        SupportSQLiteOpenHelper.Configuration helperConfiguration = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the tables created above, or writes to an unlisted table notify
        // no observers.
        return new InvalidationTracker(this, "PendingUpload", "PendingDownload");
    }

    @Override
    public void clearAllTables() {
        // Only rows are deleted: the tables and the schema version stay as they are.
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        db.execSQL("DELETE FROM `PendingUpload`");
        db.execSQL("DELETE FROM `PendingDownload`");
    }

    @Override
    public UploadQueue getUploadDao() {
        // Double-checked locking on the volatile field, so each DAO is created at most once per
        // database instance.
        if (uploadDao == null) {
            synchronized (this) {
                if (uploadDao == null) {
                    uploadDao = new PendingUploadDaoImpl(this);
                }
            }
        }
        return uploadDao;
    }

    @Override
    public PendingDownloadDao getDownloadDao() {
        if (downloadDao == null) {
            synchronized (this) {
                if (downloadDao == null) {
                    downloadDao = new PendingDownloadRoomDao(this);
                }
            }
        }
        return downloadDao;
    }
}
