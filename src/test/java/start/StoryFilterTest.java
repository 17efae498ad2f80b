package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import resources.StringIds;

import java.util.Set;
import java.util.TreeSet;

/**
 * A story's filter: in the story editor of a red and a blue picture (StoryTest's steps) the user opens the
 * Filters option (StoryEditorConfigView, StoryFiltersAdapter) and taps Monochrome; the filter is the story's and the
 * story saved (StoryExportTest's steps) is exported through it: the export's frames (ExportFrames) show the two
 * pictures as two greys, where the unfiltered story shows them red and blue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {ShadowSurfaceInputCodec.class, ShadowFramedExtractor.class,
        ShadowOpaqueBitmapCanvas.class, ExportFrames.Gl.class, ExportFrames.Utils.class})
public class StoryFilterTest {

    @Test
    public void monochromeFilterGreysTheExportedFrames() throws Exception {
        GalleryViewController player = StoryExportTest.editorReadyToExport();
        choose(player, ResourceIds.story_editor_config_option_filters, ResourceIds.story_editor_config_result_filters_list,
                RealTimesFilter.BLACK_AND_WHITE.ordinal(), StringIds.rstr_monochrome);
        // the editor applies the filter once the panel has closed
        Ui.await(() -> theme(player).getFilterType() == RealTimesFilter.BLACK_AND_WHITE ? Boolean.TRUE : null);

        Set<String> drawn = exportedColours(player);
        // red (0.299 of its luma) and blue (0.114) as greys, and nothing in colour
        assertTrue(drawn.containsAll(java.util.Arrays.asList("#4c4c4c", "#1d1d1d")));
        for (String color : drawn) {
            assertEquals(color.substring(1, 3) + color.substring(1, 3) + color.substring(1, 3), color.substring(1));
        }
    }

    /** Opens the editor's option (StoryEditorConfigView) and taps the row of its list at position, titled title. */
    static void choose(GalleryViewController player, int optionId, int listId, int position, int title) throws Exception {
        View config = player.getView().findViewById(ResourceIds.storyEditorConfig);
        config.findViewById(optionId).performClick();
        RecyclerView list = config.findViewById(listId);
        String text = player.getActivity().getString(title);
        View row = Ui.await(() -> {
            list.scrollToPosition(position);
            return Ui.withText(list, text);
        });
        Ui.clickable(row).performClick();
    }

    /** The story's theme, as the editor's presenter holds it. */
    static Theme theme(GalleryViewController player) {
        return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(player, "mPresenterPage"), "getTheme");
    }

    /** Saves the story (StoryExportTest's steps) and returns the colours drawn on its export's frames, as #rrggbb. */
    static Set<String> exportedColours(GalleryViewController player) throws Exception {
        StoryExportTest.saved(player);
        Set<String> drawn = new TreeSet<>();
        for (int color : ExportFrames.drawn()) {
            drawn.add(String.format("#%06x", color & 0xffffff));
        }
        System.out.println("export frames: " + drawn);
        return drawn;
    }
}
