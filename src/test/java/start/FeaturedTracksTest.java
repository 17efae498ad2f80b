package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.featuredtracks.FeaturedTracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.StringIds;

/**
 * Featured tracks: in the story editor (StoryTest's steps) the audio panel's "add audio" offers the
 * featured tracks; that screen (FeaturedTracksActivity with FeaturedTracksController) lists the track server's
 * tracks (stubs/server/ImpEndpoints, GET /tracks); the track chosen there becomes the story's music, marked in the
 * editor's music panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FeaturedTracksTest {

    @Test
    public void theStoryEditorsAddAudioListsTheFeaturedTracksAndTakesTheChosenOne() throws Exception {
        GalleryViewController player = StoryTest.openStoryEditor();
        Activity editor = player.getActivity();
        ShadowActivity.IntentForResult toTracks = featuredTracks(player);
        assertEquals(FeaturedTracksActivity.class.getName(), toTracks.intent.getComponent().getClassName());
        Activity tracks = Robolectric.buildActivity(FeaturedTracksActivity.class, toTracks.intent).setup().get();
        View root = tracks.getWindow().getDecorView();
        for (String track : new String[]{"Morning Walk", "City Lights", "Long Road"}) {
            Ui.await(() -> Ui.withText(root, track));
        }
        // choosing a track hands it back to the editor, which makes it the story's music
        ((View) Ui.withText(root, "City Lights").getParent()).performClick();
        Ui.await(() -> tracks.isFinishing() ? tracks : null);
        shadowOf(editor).receiveResult(toTracks.intent, shadowOf(tracks).getResultCode(), shadowOf(tracks).getResultIntent());
        // the editor remakes the story with the new music (its progress shows); its music panel marks the track as chosen
        Ui.await(() -> { View progress = Ui.withText(editor.getWindow().getDecorView(), editor.getString(ResourceIds2.progressInitialText));
            return progress != null && progress.isShown() ? progress : null; });
        markedInMusicPanel(player, "City Lights");
    }

    /** Opens the editor's music panel (again, as long as the editor's progress closes it) until the track of this title is marked as chosen there: its row's title. */
    static View markedInMusicPanel(GalleryViewController player, String title) throws Exception {
        Activity editor = player.getActivity();
        View config = player.getView().findViewById(ResourceIds.storyEditorConfig);
        return Ui.await(() -> {
            if (!open(config, Ui.withText(config, editor.getString(StringIds.rstr_add_audio)))) {
                config.findViewById(ResourceIds.story_editor_config_option_audio).performClick();
                return null;
            }
            View chosen = Ui.withText(config, title);
            return chosen != null && ((View) chosen.getParent()).findViewById(ResourceIds.idSelectedOverlay).getVisibility() == View.VISIBLE ? chosen : null;
        });
    }

    /** The editor's "add audio", "featured tracks" once the story's composition is made: the screen asked for. */
    static ShadowActivity.IntentForResult featuredTracks(GalleryViewController player) throws Exception {
        Activity editor = player.getActivity();
        // once the story's composition is made, the editor's header counts its scenes
        StoryTest.scenesTitle(player);
        ListView options = audioOptions(player);
        View featured = Ui.await(() -> Ui.withText(options, editor.getString(ResourceIds2.featuredTracksTitle)));
        options.performItemClick(featured, 1, 1);
        return Ui.await(() -> shadowOf(editor).getNextStartedActivityForResult());
    }

    /** The audio panel's "add audio": the list of the audio options that the editor offers. */
    static ListView audioOptions(GalleryViewController player) throws Exception {
        Activity editor = player.getActivity();
        Ui.<View>await(() -> { View config = player.getView().findViewById(ResourceIds.storyEditorConfig); return config == null ? null : config.findViewById(ResourceIds.story_editor_config_option_audio); }).performClick();
        Ui.clickable(Ui.await(() -> Ui.withText(editor.getWindow().getDecorView(), editor.getString(StringIds.rstr_add_audio))))
                .performClick();
        return Ui.await(() -> Browse.latestDialog() instanceof AlertDialog && Browse.latestDialog().isShowing()
                ? ((AlertDialog) Browse.latestDialog()).getListView() : null);
    }

    /** Whether the config view's panel holding this view is open (the editor's progress hides the config view itself). */
    private static boolean open(View config, View view) {
        for (; view != null && view != config; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return view == config;
    }
}
