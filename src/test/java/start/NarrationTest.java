package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.realtimes.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A story's narration: in the story editor (StoryTest's steps) the user, who lets the app use the
 * microphone, picks Narration among the audio panel's "add audio" options (StoryAudioOptionsController); after the
 * countdown the story plays while NarrationRecorder records with the platform's recorder (Robolectric's); the user
 * stops with the record button (RealTimesRecordingButton) and keeps the recording (the header's save): the narration
 * is the story's audio track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = NarrationTest.WindowSurfaceView.class)
public class NarrationTest {

    /** Robolectric's SurfaceView, whose holder hands out a surface as the device's window would. */
    @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
    public static class WindowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));

            @Override
            public android.view.Surface getSurface() {
                return surface;
            }
        };

        @org.robolectric.annotation.Implementation
        @Override
        protected android.view.SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    @Test
    public void aRecordedNarrationBecomesTheStorysAudioTrack() throws Exception {
        Theme theme = narrated(StoryTest.openStoryEditor());
        System.out.println("narration: " + theme.getVoiceNarrationGpid() + " audio: " + theme.getAudioGpid());
        assertTrue(theme.getAudioGpid().startsWith("rtaudio://Narration/"));
        assertEquals(theme.getVoiceNarrationGpid(), theme.getAudioGpid());
        assertEquals(Theme.AudioAssetType.ASSET_TYPE_NARRATION, theme.getAudioAssetType());
    }

    /** In the editor of this player, a narration recorded and kept as the user does it: the story's theme once it holds the narration. */
    static Theme narrated(GalleryViewController player) throws Exception {
        Activity editor = player.getActivity();
        StoryTest.scenesTitle(player);
        // the player's surface as the device's window makes it
        android.view.SurfaceView surface = player.getView().findViewById(ResourceIds.playerSurfaceView);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, 320, 480);
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ListView options = FeaturedTracksTest.audioOptions(player);
        View narration = Ui.await(() -> Ui.withText(options, editor.getString(ResourceIds2.narrationTitle)));
        options.performItemClick(narration, options.getPositionForView(narration), 0);

        // the countdown over, the save button takes the recording; the record button stops it first
        View save = Ui.await(() -> {
            View button = player.getView().findViewById(ResourceIds.recorderSaveButton);
            return button != null && button.isShown() && button.isEnabled() ? button : null;
        });
        Ui.<View>await(() -> {
            View button = player.getView().findViewById(ResourceIds.audioRecorderButton);
            return button != null && button.isShown() ? button : null;
        }).performClick();
        save.performClick();
        return Ui.await(() -> {
            Theme story = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(player, "mPresenterPage"), "getTheme");
            return story.getVoiceNarrationGpid() != null ? story : null;
        });
    }
}
