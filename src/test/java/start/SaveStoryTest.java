package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.activity.gallery.GalleryViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DataEndpoints;
import server.ProductServer;

import java.awt.Color;

/**
 * Save a story: in the story editor opened from the gallery (StoryTest) the user saves the story (StoryExportTest's
 * steps); the SDK records the saved story and its movie (StoryPlayerSession.addSavedStory, addSavedVideo: the
 * pictures' signatures, ImageHasher) and, as the app asks (option_exit_story_editor_after_save), closes the editor;
 * the app takes the saved movie into its media (MontagePlayer's PlaybackHandler, VideoExporter) and says "Movie saved".
 * ShadowOpaqueBitmapCanvas lets Robolectric's Canvas draw the RGB_565 pictures that ImageHasher hashes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {ShadowSurfaceInputCodec.class, ShadowFramedExtractor.class,
        ShadowOpaqueBitmapCanvas.class})
public class SaveStoryTest {

    @Test
    public void savedStoryClosesTheEditorAndLandsInTheApp() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("stan", "secret"), "montages", "active");
        RecyclerView grid = Browse.galleryWithScreenshots("stan", "secret", Color.RED, Color.BLUE);
        GalleryViewController player = StoryTest.openStoryEditor(grid);
        StoryTest.scenesTitle(player);
        StoryExportTest.mediaCodecs();
        StoryExportTest.saved(player);
        Activity editor = Ui.await(() -> player.getActivity().isFinishing() ? player.getActivity() : null);
        Activity main = Browse.activityOf(grid);
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertNotNull(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Movie saved")));
    }
}
