package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The easy upgraders besides the system information one: an app updated over an older version that had
 * done only that upgrade; at its start (AppInitializer -> EasyUpgradersController) the gallery's and the music's
 * cached state is built again (a forced refresh of each is queued), the metadata tables that the older version left
 * get the tagging columns, and the cache resets are recorded as done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CacheResetUpgradeTest.OlderApplication.class)
public class CacheResetUpgradeTest {

    /** The phone as the older version left it: its settings and metadata tables (without the tagging columns). */
    public static class OlderApplication extends StartApplication {
        @Override
        public void onCreate() {
            // Committed, not applied, so the settings are on disk before super.onCreate starts the
            // app and reads them.
            EasyUpgradeTest.olderSettings(this, "[\"SYSTEM_INFORMATION\"]").commit();
            // Columns shared by all three tables. It ends in a comma and a space so that each
            // table's own columns can follow, and end closes the column list.
            String item = "id integer PRIMARY KEY AUTOINCREMENT, parent_folder_id integer, name text, "
                    + "item_path text, item_remote_url text, item_etag text, item_remote_dirty integer, "
                    + "thumbnail_path text, thumbnail_remote_url text, thumbnail_etag text, thumbnail_remote_dirty "
                    + "integer, preview_path text, preview_remote_url text, preview_etag text, preview_remote_dirty "
                    + "integer, creation_date integer, modification_date integer, last_modified integer, "
                    + "remote_last_update integer, synchronized integer, deleted integer, dirty integer, "
                    + "dirty_content integer, size integer, guid text, mime text, upload_content_status integer, "
                    + "ignore_preview integer, upload_permanent_errors integer, sync_status integer, exported text, ";
            String end = "origin text, media_type text, favorite integer, owner text, native_folder_name text, "
                    + "uploaded integer, client_properties text, item_uri text)";
            // The same file the test opens afterwards through the application's database path.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("androidsync.db"), null);
            db.execSQL("CREATE TABLE gallery_metadata2 (" + item + "exif_width integer, exif_height integer, "
                    + "exif_device_model text, exif_device_maker text, exif_orientation text, duration integer, "
                    + "tags text, thumbnail_aspect_ratio integer, " + end);
            db.execSQL("CREATE TABLE music_metadata2 (" + item + "trackAlbum text collate nocase, trackArtist text "
                    + "collate nocase, trackDuration integer, trackNumber text collate nocase, trackGenre text "
                    + "collate nocase, trackTitle text collate nocase, trackCodec text collate nocase, " + end);
            db.execSQL("CREATE TABLE files_metadata2 (" + item + end);
            // Writes 3 into the file's user_version before the app opens it.
            db.setVersion(3);
            // Closed before super.onCreate, so the app's start opens the file on its own.
            db.close();
            super.onCreate();
        }
    }

    @Test
    public void theCacheResetsAndTheColumnFixRunAtTheUpdatedAppsStart() throws Exception {
        String done = EasyUpgradeTest.startAndReadUpgradesDone();
        for (String upgrade : new String[] {"GALLERY_CACHE_RESET", "MUSIC_CACHE_RESET"}) {
            // Matching the quoted name, e.g. "\"MUSIC_CACHE_RESET\"", finds a whole list element
            // rather than part of a longer name. The whole list serves as the failure message.
            assertTrue(done, done.contains("\"" + upgrade + "\""));
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("androidsync.db").getPath(), null, 0);
        for (String table : new String[] {"gallery_metadata2", "music_metadata2", "files_metadata2"}) {
            List<String> columns = new ArrayList<>();
            try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (info.moveToNext()) {
                    // In table_info each row describes one column, and index 1 holds that column's
                    // name.
                    columns.add(info.getString(1));
                }
            }
            assertTrue(table + ": " + columns, columns.contains("client_tagging_processed")
                    && columns.contains("client_tagging_failures_count"));
        }
        // Each id must have its own forced RefreshWork whose plugin array starts with that id.
        for (int plugin : new int[] {2048, 512}) {
            // The null check comes before the array is indexed, so work without that extra is
            // skipped instead of throwing.
            WorkSpec reset = Work.queued("RefreshWork", spec -> spec.input.getBoolean("WORK_EXTRA_FORCED", false)
                    && spec.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS") != null
                    && spec.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS")[0] == plugin);
            // Requires the array to hold exactly that one id, not merely to start with it.
            assertArrayEquals(new int[] {plugin}, reset.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS"));
        }
    }
}
