package start;

import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import resources.StringIds;
import resources.ViewIds;

/**
 * The photo editor's Adjust tool (ColorAdjustFragment: its own sliders, colour swatches and blend, not
 * Vignette's slider path): the scanned page's Edit opens the photo editor; Adjust, the blue swatch, Done, then Save:
 * the saved page turns blue, its blue above its red.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = {ShadowPdfDocument.class, ShadowAllocation.class})
public class PageAdjustTest {

    @Test
    public void theBlueSwatchOfAdjustTurnsTheSavedPageBlue() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        int before = FilterPageTest.warmth(BitmapFactory.decodeFile(page.getPath()));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.adjust));
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        RecyclerView swatches = tool.findViewById(R.id.filters);
        // the swatches after "none": red, yellow, green, blue
        Ui.await(() -> swatches.findViewHolderForAdapterPosition(4)).itemView.performClick();
        Ui.await(() -> tool.findViewById(R.id.loading).isShown() ? null : tool);
        Ui.clickable(tool.findViewById(R.id.header_done)).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        int after = FilterPageTest.warmth(BitmapFactory.decodeFile(page.getPath()));
        System.out.println("page's red over blue before " + before + ", after " + after);
        assertTrue(after < before - 3);
    }
}
