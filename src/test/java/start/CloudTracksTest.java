package start;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * The story SDK's device registry: the collage editor's start (PhotoCollageActivity) has DeviceManager discover its
 * device kinds; the cloud device ("RTACloud"), once enabled, syncs the featured audio tracks of the track server
 * (stubs/server/ImpEndpoints, GET /tracks) into the SDK's media library (medialibrary.db).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CloudTracksTest {

    @Test
    public void theCloudDeviceSyncsTheTrackServersTracksIntoTheLibrary() throws Exception {
        CollageEditorController editor = Collage.openEditor("tara", "secret", Color.RED, Color.BLUE);
        File db = RuntimeEnvironment.getApplication().getDatabasePath("medialibrary.db");
        Set<String> titles = Ui.await(() -> {
            Set<String> found = new TreeSet<>();
            try (SQLiteDatabase library = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = library.rawQuery("SELECT TITLE FROM ZMEDIAITEM WHERE DEVICEID = ?", new String[]{"RTACloud"})) {
                while (rows.moveToNext()) {
                    found.add(rows.getString(0));
                }
            } catch (RuntimeException notYet) {
                return null;
            }
            return found.size() == 3 ? found : null;
        });
        System.out.println("cloud tracks: " + titles + " (editor " + editor + ")");
        assertEquals(new TreeSet<>(java.util.Arrays.asList("City Lights", "Long Road", "Morning Walk")), titles);
    }
}
