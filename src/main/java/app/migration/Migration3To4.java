/*
 * Room migration from schema 3 to 4 that rebuilds the PendingUpload and PendingDownload tables and
 * carries their rows across. For each table, migrate reads every row into memory, drops the table,
 * recreates it with a composite primary key on item_id and refreshable_id, and inserts the saved
 * rows back. Between the drop and the reinsert the rows exist only in the in-memory lists. Reads
 * map columns by position, so they rely on the version 3 tables storing columns in the same order
 * as the insert lists here.
 */
package app.migration;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.gallavio.util.Logger;

import java.util.ArrayList;
import java.util.List;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migration3To4 extends Migration {

    /**
     * Room selects this migration by these two numbers: start version 3, end version 4.
     */
    public Migration3To4() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        Logger.info("Migration_3_4", "Migration from 3 to 4 started.");
        // The upload rows must be read before createPendingUploadTable drops the table. Swapping
        // these lines would lose every pending upload.
        List<PendingUploadRow> pendingUploads = readPendingUploads(database);
        createPendingUploadTable(database);
        insertPendingUploads(database, pendingUploads);

        // The downloads go through the same read, drop, recreate and insert sequence,
        // independently of the upload table handled above.
        List<PendingDownloadRow> pendingDownload = readPendingDownloads(database);
        createPendingDownloadTable(database);
        insertPendingDownloads(database, pendingDownload);
        Logger.info("Migration_3_4", "Migration from 3 to 4 completed.");

    }

    /**
     * Inserts one row per saved download using bound arguments, so no value is spliced into the
     * SQL text. An empty list inserts nothing and leaves the new table empty.
     */
    private void insertPendingDownloads(SupportSQLiteDatabase database, List<PendingDownloadRow> pendingDownload) {
        for (PendingDownloadRow pendingDownloadRow : pendingDownload) {
            // The twelve column names, twelve placeholders and twelve array elements must stay in
            // the same order. If they fall out of step, execSQL fails or values land in the wrong
            // columns.
            database.execSQL("INSERT INTO `PendingDownload` " +
                            "(item_id, refreshable_id, date, media_type, forced_directory, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_device_full, is_pause_forced" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{pendingDownloadRow.itemId, pendingDownloadRow.refreshableId, pendingDownloadRow.date, pendingDownloadRow.mediaType, pendingDownloadRow.forcedDirectory, pendingDownloadRow.isManual, pendingDownloadRow.isForced, pendingDownloadRow.isLargeItem, pendingDownloadRow.isLowPriority, pendingDownloadRow.isFailed, pendingDownloadRow.isDeviceFull, pendingDownloadRow.isPauseForced});
        }
    }

    private void insertPendingUploads(SupportSQLiteDatabase database, List<PendingUploadRow> pendingUploads) {
        for (PendingUploadRow pendingUploadRow : pendingUploads) {
            // This statement has eleven columns, placeholders and array elements. It differs from
            // the download insert by having is_server_full and no forced_directory.
            database.execSQL("INSERT INTO `PendingUpload` " +
                            "(item_id, refreshable_id, date, media_type, is_manual, is_forced, is_large_item, is_low_priority, is_failed, is_server_full, is_pause_forced) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{pendingUploadRow.itemId, pendingUploadRow.refreshableId, pendingUploadRow.date, pendingUploadRow.mediaType, pendingUploadRow.isManual, pendingUploadRow.isForced, pendingUploadRow.isLargeItem, pendingUploadRow.isLowPriority, pendingUploadRow.isFailed, pendingUploadRow.isServerFull, pendingUploadRow.isPauseForced});
        }
    }

    private void createPendingDownloadTable(@NonNull SupportSQLiteDatabase database) {
        // There is no IF EXISTS here, so the table must already exist. readPendingDownloads has
        // already required that by querying it.
        database.execSQL("DROP TABLE `PendingDownload`");
        // IF NOT EXISTS never skips creation here because the drop just ran. Two saved rows with
        // the same item_id and refreshable_id cannot both be reinserted; the second insert throws
        // and the migration fails. Only media_type and forced_directory accept NULL.
        database.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, " +
                "`refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, " +
                "`forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, " +
                "`is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, " +
                "`is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, " +
                "PRIMARY KEY(`item_id`, `refreshable_id`))");
    }

    private void createPendingUploadTable(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("DROP TABLE `PendingUpload`");
        // This is the same rebuild as for downloads, with the upload column set. The primary key
        // on item_id and refreshable_id also rejects duplicate saved rows here.
        database.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, " +
                "`refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, " +
                "`is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, " +
                "`is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, " +
                "`is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
    }

    private List<PendingDownloadRow> readPendingDownloads(SupportSQLiteDatabase database) {
        List<PendingDownloadRow> result = new ArrayList<>();
        // SELECT * returns the columns in the table's stored order, and the positional getters
        // below depend on that order.
        Cursor pendingDownloads = database.query("SELECT * FROM `PendingDownload`");
        // Try-with-resources on the existing cursor variable closes it even if a getter throws
        // partway through the loop.
        try (pendingDownloads) {
            while (pendingDownloads.moveToNext()) {
                // Index 4 is forced_directory, a column PendingUpload does not have. For that
                // reason the download indices from is_manual onward are one higher than the upload
                // indices.
                Long itemId = pendingDownloads.getLong(0);
                Long refreshableId = pendingDownloads.getLong(1);
                Long date = pendingDownloads.getLong(2);
                String mediaType = pendingDownloads.getString(3);
                String forcedDirectory = pendingDownloads.getString(4);
                Long isManual = pendingDownloads.getLong(5);
                Long isForced = pendingDownloads.getLong(6);
                Long isLargeItem = pendingDownloads.getLong(7);
                Long isLowPriority = pendingDownloads.getLong(8);
                Long isFailed = pendingDownloads.getLong(9);
                Long isDeviceFull = pendingDownloads.getLong(10);
                Long isPauseForced = pendingDownloads.getLong(11);
                result.add(new PendingDownloadRow(itemId, refreshableId, date, mediaType, forcedDirectory, isManual, isForced, isLargeItem, isLowPriority, isFailed, isDeviceFull, isPauseForced));
            }
        }
        return result;
    }

    private List<PendingUploadRow> readPendingUploads(SupportSQLiteDatabase database) {
        List<PendingUploadRow> result = new ArrayList<>();
        Cursor cursor = database.query("SELECT * FROM `PendingUpload`");
        try (cursor) {
            while (cursor.moveToNext()) {
                // Indices 0 to 10 follow the upload insert order, with is_server_full at 9 and
                // is_pause_forced at 10.
                Long itemId = cursor.getLong(0);
                Long refreshableId = cursor.getLong(1);
                Long date = cursor.getLong(2);
                String mediaType = cursor.getString(3);
                Long isManual = cursor.getLong(4);
                Long isForced = cursor.getLong(5);
                Long isLargeItem = cursor.getLong(6);
                Long isLowPriority = cursor.getLong(7);
                Long isFailed = cursor.getLong(8);
                Long isServerFull = cursor.getLong(9);
                Long isPauseForced = cursor.getLong(10);
                result.add(new PendingUploadRow(itemId, refreshableId, date, mediaType, isManual, isForced, isLargeItem, isLowPriority, isFailed, isServerFull, isPauseForced));
            }
        }

        return result;
    }

    /**
     * Carries one PendingUpload row from the read to the reinsert. Its fields mirror the eleven
     * columns in insert order.
     */
    class PendingUploadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isServerFull;
        Long isPauseForced;

        public PendingUploadRow(Long itemId, Long refreshableId, Long date, String mediaType, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isServerFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isServerFull = isServerFull;
            this.isPauseForced = isPauseForced;
        }
    }

    /**
     * Carries one PendingDownload row from the read to the reinsert. Its fields mirror the twelve
     * columns in insert order, including forced_directory.
     */
    class PendingDownloadRow {
        Long itemId;
        Long refreshableId;
        Long date;
        String mediaType;
        String forcedDirectory;
        Long isManual;
        Long isForced;
        Long isLargeItem;
        Long isLowPriority;
        Long isFailed;
        Long isDeviceFull;
        Long isPauseForced;

        public PendingDownloadRow(Long itemId, Long refreshableId, Long date, String mediaType, String forcedDirectory, Long isManual, Long isForced, Long isLargeItem, Long isLowPriority, Long isFailed, Long isDeviceFull, Long isPauseForced) {
            this.itemId = itemId;
            this.refreshableId = refreshableId;
            this.date = date;
            this.mediaType = mediaType;
            this.forcedDirectory = forcedDirectory;
            this.isManual = isManual;
            this.isForced = isForced;
            this.isLargeItem = isLargeItem;
            this.isLowPriority = isLowPriority;
            this.isFailed = isFailed;
            this.isDeviceFull = isDeviceFull;
            this.isPauseForced = isPauseForced;
        }
    }
}
