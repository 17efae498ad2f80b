/*
 * The test stores a song for the signed-in account, syncs the main screen, binds the music
 * service, opens the song's track screen and presses play, then checks that the service was
 * started and its item player is in the expected state. Robolectric's media player is given a 30 s
 * duration for any source, and a create listener gathers every player the app makes so the test
 * can find the one that is playing. The service must be bound before the track screen opens, so
 * the app's bind reaches the instance the test inspects.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ProductServer;

/** A song of the account, tapped on the music screen, plays in the background music service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MusicPlaybackTest {

    @Test
    public void aTappedSongPlaysInTheBackgroundService() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("erin", "secret"));
        // The song is stored under the session key opened for the new account, so the later sync
        // brings it to the music screen.
        MediaSyncTest.storeOnServer(key, "audio", "song.mp3", "the bytes of song.mp3".getBytes(StandardCharsets.UTF_8));
        // The device's media framework plays any source for 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // A copy-on-write list lets the wait loop read the players while the create listener keeps
        // adding to it.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        MediaSyncTest.syncedMainScreen("erin", "secret");

        Application app = RuntimeEnvironment.getApplication();
        ComponentName serviceName = new ComponentName(app, BackgroundMusicPlayerService.class);
        BackgroundMusicPlayerService service = pressPlay();
        Intent started = Ui.await(() -> {
            // Each call takes one intent off the queue of started services, so intents for other
            // components are dropped here and are gone afterwards.
            for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
                if (serviceName.equals(next.getComponent())) {
                    return next;
                }
            }
            // Returning null means no matching intent has been started yet.
            return null;
        });
        System.out.println("service: " + started + ", players " + players.size());
        MediaPlayer playing = Ui.await(() -> {
            // Idling the main looper runs posted work, such as the player's prepare and start,
            // before isPlaying is checked.
            shadowOf(Looper.getMainLooper()).idle();
            for (MediaPlayer player : players) {
                if (player.isPlaying()) {
                    return player;
                }
            }
            return null;
        });
        // The data source shows which file the playing player was given.
        System.out.println("playing: " + shadowOf(playing).getDataSource() + ", service player " + service.getItemPlayer());
        assertEquals(serviceName, started.getComponent());
        assertEquals(2, service.getItemPlayer().getStatus());
    }

    /** The user opens the music screen, taps the song and presses play on its track screen; returns the bound music service. */
    static BackgroundMusicPlayerService pressPlay() throws Exception {
        // Binding comes first, so the service the app connects to while opening the track is this
        // one.
        BackgroundMusicPlayerService service = bindMusicService();
        Activity track = openTrack();
        // The user presses play once the screen offers it.
        View play = track.findViewById(R.id.opentrack_btnplay);
        // Clicking before the screen sets its listener would do nothing, so the test waits for it.
        Ui.await(() -> play.hasOnClickListeners() ? Boolean.TRUE : null);
        play.performClick();
        return service;
    }

    /** The system runs the music service when the app binds it. */
    static BackgroundMusicPlayerService bindMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName serviceName = new ComponentName(app, BackgroundMusicPlayerService.class);
        BackgroundMusicPlayerService service = Robolectric.setupService(BackgroundMusicPlayerService.class);
        // Registers this service's binder for its component name, so any bindService from the app
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(serviceName, service.onBind(new Intent(app, BackgroundMusicPlayerService.class)));
        return service;
    }

    /** The user opens the music screen and taps the song: its track screen. */
    static Activity openTrack() throws Exception {
        Activity music = SignedIn.open(Controller.ScreenID.MUSIC_SCREEN);
        System.out.println("music: " + StartRunner.visibleTexts(music));
        // Finds the view showing the song's name and clicks the clickable view that holds it.
        Ui.clickable(Ui.await(() -> Ui.withText(music.getWindow().getDecorView(), "song"))).performClick();
        Intent toTrack = Ui.await(() -> shadowOf(music.getApplication()).getNextStartedActivity());
        System.out.println("track: " + toTrack);
        // The track screen is built from the started intent's class and the intent itself, then
        // set up.
        Activity track = Robolectric.buildActivity(
                Class.forName(toTrack.getComponent().getClassName()).asSubclass(Activity.class), toTrack).setup().get();
        System.out.println("track screen: " + StartRunner.visibleTexts(track));
        return track;
    }
}
