/*
 * Checks that a featured tracks screen torn down and rebuilt from its saved state still hands back
 * a result when a track is chosen. FeaturedTracksTest.featuredTracks drives the story editor to
 * its featured tracks entry and returns the intent the editor started. Both screen instances are
 * built from that same intent, and the second also gets the Bundle the first saved before it was
 * destroyed.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.altarel.IMP.featuredtracks.FeaturedTracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Featured tracks (FeaturedTracksTest's steps): the featured tracks screen is made again, as on a
 * rotation, before the user chooses; the track chosen there is still handed back to the story editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FeaturedTracksRecreatedTest {

    @Test
    public void aTrackChosenAfterTheTracksScreenIsRecreatedIsHandedBack() throws Exception {
        ShadowActivity.IntentForResult toTracks = FeaturedTracksTest.featuredTracks(StoryTest.openStoryEditor());

        // The first instance is left to show a track before its state is saved, so the saved state
        // is taken from a screen whose list has loaded.
        ActivityController<FeaturedTracksActivity> screen = Robolectric.buildActivity(FeaturedTracksActivity.class, toTracks.intent).setup();
        Ui.await(() -> Ui.withText(screen.get().getWindow().getDecorView(), "City Lights"));
        Bundle state = new Bundle();
        // Pause, stop and destroy come after the save, in the order a recreation goes through.
        screen.saveInstanceState(state).pause().stop().destroy();
        // setup(state) passes the saved Bundle into the new instance's creation, which makes this
        // a recreation rather than a fresh start.
        Activity tracks = Robolectric.buildActivity(FeaturedTracksActivity.class, toTracks.intent).setup(state).get();
        View track = Ui.await(() -> Ui.withText(tracks.getWindow().getDecorView(), "City Lights"));
        ((View) track.getParent()).performClick();
        // The result code is only read after the screen is finishing, so the wait comes first.
        Ui.await(() -> tracks.isFinishing() ? tracks : null);
        assertEquals(Activity.RESULT_OK, shadowOf(tracks).getResultCode());
    }
}
