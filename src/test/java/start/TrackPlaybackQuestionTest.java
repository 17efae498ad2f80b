/*
 * Runs a cloud-song playback while the bandwidth setting allows only Wi-Fi. It syncs the main
 * screen, changes the setting, presses play, picks out the intent that starts
 * TrackPlaybackQuestion, builds that activity and reads the dialog it shows. It then accepts and
 * waits for the music service's player status. Dialogs are told apart by comparing against the
 * latest one shown before the question activity is built.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.gallavio.android.activities.TrackPlaybackQuestion;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * A user who backs up over Wi-Fi only presses play on a cloud song while on mobile data: the app asks whether to
 * stream it (TrackPlaybackQuestion); "yes" plays the song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TrackPlaybackQuestionTest {

    @Test
    public void onMobileDataTheAppAsksBeforeItStreamsACloudSong() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("tom", "secret"));
        MediaSyncTest.storeOnServer(key, "audio", "song.mp3", "the bytes of song.mp3".getBytes(StandardCharsets.UTF_8));
        // Every media source reports a duration of 30,000 ms and a preparation delay of 0, so
        // ShadowMediaPlayer can prepare the stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        Activity main = MediaSyncTest.syncedMainScreen("tom", "secret");
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        BandwidthSaverTest.choose(settings, 0); // Wi-Fi only
        // Leaving settings returns to the main screen.
        settings.onBackPressed();
        Ui.inFront(main); // the music service asks whether the user sees the app

        BackgroundMusicPlayerService service = MusicPlaybackTest.pressPlay();
        // Only an intent naming the question activity is accepted; other started activities are
        // passed over.
        Intent toQuestion = Ui.started(next ->
                TrackPlaybackQuestion.class.getName().equals(next.getComponent().getClassName()));
        // The dialog shown before the question activity is built is remembered, so nextDialog can
        // return the question's dialog and not an older one.
        Dialog earlier = Browse.latestDialog();
        Robolectric.buildActivity(TrackPlaybackQuestion.class, toQuestion).setup();
        Dialog question = Browse.nextDialog(earlier);
        assertEquals("You are not on Wi-Fi. Stream the song over mobile data?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        Browse.positive(question).performClick();
        // await keeps polling while the status differs from 2; the assert after it fails with a
        // plain message if that value is not reached.
        Ui.await(() -> service.getItemPlayer().getStatus() == 2 ? Boolean.TRUE : null);
        assertEquals(2, service.getItemPlayer().getStatus());
    }
}
