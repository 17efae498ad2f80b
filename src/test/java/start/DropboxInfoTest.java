package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;
import server.TopLevelEndpoints;

/**
 * A song the server imported from the user's Dropbox (its origin "dropbox" with the path there) syncs to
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
        // The system runs the music service when the app binds it; the user opens the song's track screen.
        MusicPlaybackTest.bindMusicService();
        Activity track = MusicPlaybackTest.openTrack();
        Ui.await(() -> Ui.withText(track.getWindow().getDecorView(), "/Music/song.mp3"));
        java.util.List<String> texts = StartRunner.visibleTexts(track);
        System.out.println("track screen: " + texts);
        // The path's row is labelled as the Dropbox path.
        assertEquals("Dropbox path", texts.get(texts.indexOf("/Music/song.mp3") - 1));
    }
}
