package start;

import static org.junit.Assert.assertEquals;

import app.resources.ResourceIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.realtimes.RealTimesTransition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import resources.StringIds;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * A story's effect: in the story editor of a red and a blue picture (StoryTest's steps) the user opens the
 * Effects option (StoryEditorConfigView, StoryTransitionsAdapter) and taps Cut; the cut is the story's transition and
 * the story saved (StoryExportTest's steps) is exported with it: the export's frames (ExportFrames) go from the red
 * picture straight to the blue one, where the story's default blend mixes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {ShadowSurfaceInputCodec.class, ShadowFramedExtractor.class,
        ShadowOpaqueBitmapCanvas.class, ExportFrames.Gl.class, ExportFrames.Utils.class})
public class EffectsTest {

    @Test
    public void cutShowsNoBlendedFrames() throws Exception {
        GalleryViewController player = StoryExportTest.editorReadyToExport();
        int cut = (int) Arrays.stream(RealTimesTransition.values())
                .filter(t -> t.isUserSelectable() && t.ordinal() < RealTimesTransition.CUT.ordinal()).count();
        StoryFilterTest.choose(player, ResourceIds.story_editor_config_option_effects,
                ResourceIds.story_editor_config_result_effects_transition_list, cut, StringIds.rstr_transition_cut);
        // the editor applies the transition once the panel's animation is over
        Ui.await(() -> StoryFilterTest.theme(player).getRealTransitionType() == RealTimesTransition.CUT ? Boolean.TRUE : null);

        Set<String> drawn = StoryFilterTest.exportedColours(player);
        // the title card fading in from the editor's grey ground (greys), then the red and the blue picture as the
        // story holds them, and no mix of the title card, red and blue
        drawn.removeIf(color -> color.substring(1, 3).equals(color.substring(3, 5)) && color.substring(3, 5).equals(color.substring(5)));
        assertEquals(new TreeSet<>(Arrays.asList("#0000fd", "#fe0002")), drawn);
    }
}
