/*
 * Checks that pending uploads and downloads survive the schema migration of the queue database.
 * Before the app's normal start runs, the application subclass writes a version-3 SQLite file
 * named app_database. That file has Room's master table, upload and download tables keyed by
 * item_id alone, two upload rows and one download row. The test then reads the rows back through
 * the two queue stores by their item_id and refreshable_id pairs. It also checks their fields and
 * the row counts, which show that nothing was lost or duplicated.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import app.download.PendingDownloadStore;

import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An installed version of the app left uploads and downloads pending in its version 3 queue database (keyed by
 * item_id alone); the updated app starts on that file: Room migrates it and the queues hold the rows under their
 * item_id and refreshable_id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QueueMigrationTest.InstalledVersion3.class)
public class QueueMigrationTest {

    /** The app as the update starts it, on the data that the installed version 3 left. */
    public static class InstalledVersion3 extends StartApplication {
        @Override
        public void onCreate() {
            // The file is created under the app's databases directory before super.onCreate, so it
            // is already there when the app first opens its database.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("app_database"), null);
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)");
            // Room keeps its identity hash in room_master_table in the row with id 42.
            db.execSQL("INSERT INTO room_master_table VALUES (42, 'app_database_v3')");
            // The column order here fixes the meaning of the positional values in the inserts
            // below: eleven upload columns and twelve download columns.
            db.execSQL("CREATE TABLE `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, "
                    + "`date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, "
                    + "`is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, "
                    + "`is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`))");
            db.execSQL("CREATE TABLE `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, "
                    + "`date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, "
                    + "`is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, "
                    + "`is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, "
                    + "PRIMARY KEY(`item_id`))");
            // The values are item 7, refreshable 2, date 1000, type image and is_manual 1, which
            // are the values the test later expects from find(7, 2).
            db.execSQL("INSERT INTO `PendingUpload` VALUES (?, ?, ?, ?, 1, 0, 0, 0, 0, 0, 0)", new Object[]{7, 2, 1000, "image"});
            // The second upload, item 8 under refreshable 4, sets is_large_item; it checks that a
            // second row with its own pair is kept too.
            db.execSQL("INSERT INTO `PendingUpload` VALUES (?, ?, ?, ?, 0, 0, 1, 0, 0, 0, 0)", new Object[]{8, 4, 2000, "video"});
            db.execSQL("INSERT INTO `PendingDownload` VALUES (?, ?, ?, ?, ?, 1, 0, 0, 0, 0, 0, 0)",
                    new Object[]{9, 3, 3000, "image", "Pictures/Gallavio"});
            // Sets SQLite's user_version, which Room reads as the stored schema version, so the
            // migration starts from 3.
            db.setVersion(3);
            // The handle is closed so that only the app's own open reaches the file.
            db.close();
            super.onCreate();
        }
    }

    @Test
    public void theUpdateKeepsThePendingTransfers() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PendingUploadRepository uploads = PendingUploadRepository.getInstance(app);
        PendingDownloadStore downloads = PendingDownloadStore.getInstance(app);

        // Lookups use both keys, so a row counts as found only if it came through the migration
        // under its original refreshable_id.
        PendingUpload picture = uploads.find(7, 2);
        PendingUpload video = uploads.find(8, 4);
        System.out.println("uploads: " + picture + " " + video + " downloads: " + downloads.getCount().blockingFirst());
        assertNotNull(picture);
        assertEquals("image", picture.getMediaType());
        assertEquals(1000, picture.getDate());
        assertTrue(picture.isManual());
        assertNotNull(video);
        assertEquals("video", video.getMediaType());
        // A count of exactly 2 shows that the two uploads neither merged nor multiplied.
        assertEquals(2, (int) uploads.getCount().blockingFirst());
        assertTrue(downloads.exists(9, 3));
        assertEquals(1, (int) downloads.getCount().blockingFirst());
    }
}
