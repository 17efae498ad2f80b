package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import server.ProductServer;
import server.UploadEndpoints;

/** The music screen's upload entry opens the music manual backup; the user picks a device song and backs it up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MusicManualBackupTest {

    @Test
    public void aSongPickedByHandReachesTheServer() throws Exception {
        ProductServer.start().addAccount("hugo", "secret");
        // The device holds a song (Music/tune.mp3) in its audio collection.
        addSong(DeviceMedia.install(), "tune", "Tune");
        Activity backup = openBackup("hugo");

        // It lists the song; the user selects all and uploads.
        Ui.await(() -> Ui.withText(backup.getWindow().getDecorView(), "Tune"));
        System.out.println("songs: " + StartRunner.visibleTexts(backup));
        Ui.await(() -> shadowOf(backup).clickMenuItem(R.id.menu_manual_backup_select_all) ? Boolean.TRUE : null);
        Ui.await(() -> shadowOf(backup).clickMenuItem(R.id.menu_manual_backup_upload) && backup.isFinishing() ? Boolean.TRUE : null);
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("hugo").isEmpty() ? null
                : UploadEndpoints.uploadsOf("hugo").get(0));
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name);
        assertEquals("audio tune.mp3", upload.mediaType + " " + upload.name);
    }

    /** Puts the song Music/<name>.mp3 with its title into the device's audio collection. */
    static void addSong(DeviceMedia media, String name, String title) throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/" + name + ".mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), ("the bytes of " + name + ".mp3").getBytes());
        ContentValues values = new ContentValues();
        values.put("_data", song.getPath());
        values.put("_display_name", name + ".mp3");
        values.put("title", title);
        values.put("_size", song.length());
        values.put("mime_type", "audio/mpeg");
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Logs the user in and opens the music backup screen from the music screen's upload entry. */
    static Activity openBackup(String user) throws Exception {
        Browse.grantMediaAccess();
        Browse.logInToMainScreen(user, "secret");
        Activity music = SignedIn.open(Controller.ScreenID.MUSIC_SCREEN);
        Ui.await(() -> shadowOf(music).clickMenuItem(R.id.menuid_fullsource_upload) ? Boolean.TRUE : null);
        ShadowActivity.IntentForResult toBackup = Ui.await(() -> shadowOf(music).getNextStartedActivityForResult());
        System.out.println("manual backup: " + toBackup.intent);
        return Robolectric.buildActivity(
                Class.forName(toBackup.intent.getComponent().getClassName()).asSubclass(Activity.class), toBackup.intent).setup().get();
    }
}
