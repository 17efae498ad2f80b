package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;
import server.TopLevelEndpoints;

/**
 * Issue 17: a song the server imported from the user's Dropbox (its origin "dropbox" with the path there) syncs to
 * the music tab; its track screen's details are the Dropbox info rows (dropbox/DropboxMusicInfoFactory), the path among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DropboxInfoTest {

    @Test
    public void aSongFromDropboxShowsItsDropboxPathInItsDetails() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("dina", "secret"));
        String id = MediaSyncTest.storeOnServer(key, "audio", "song.mp3", "the bytes of song.mp3".getBytes(StandardCharsets.UTF_8));
        TopLevelEndpoints.importedFromDropbox(id, "/Music/song.mp3", "https://www.dropbox.com/s/song.mp3");
        MediaSyncTest.syncedMainScreen("dina", "secret");
        // The system runs the music service when the app binds it (as MusicPlaybackTest.pressPlay).
        Application app = RuntimeEnvironment.getApplication();
        BackgroundMusicPlayerService service = Robolectric.setupService(BackgroundMusicPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundMusicPlayerService.class),
                service.onBind(new Intent(app, BackgroundMusicPlayerService.class)));
        Activity music = SignedIn.open(Controller.ScreenID.MUSIC_SCREEN);
        View song = Ui.await(() -> Ui.withText(music.getWindow().getDecorView(), "song"));
        while (!song.hasOnClickListeners() && song.getParent() instanceof View) {
            song = (View) song.getParent();
        }
        song.performClick();
        Intent toTrack = Ui.await(() -> shadowOf(music.getApplication()).getNextStartedActivity());
        Activity track = Robolectric.buildActivity(
                Class.forName(toTrack.getComponent().getClassName()).asSubclass(Activity.class), toTrack).setup().get();
        Ui.await(() -> Ui.withText(track.getWindow().getDecorView(), "/Music/song.mp3"));
        java.util.List<String> texts = StartRunner.visibleTexts(track);
        System.out.println("track screen: " + texts);
        // The path's row is labelled as the Dropbox path.
        assertEquals("Dropbox path", texts.get(texts.indexOf("/Music/song.mp3") - 1));
    }
}
