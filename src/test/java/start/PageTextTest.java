package start;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * Text on a page: the scanned page's Edit (ScanEditPageTest's steps) opens the photo editor; its Text tool
 * (TextOverlayFragment, fonts from DownloadedFontsManager) takes typed text and a colour (red), Done draws it into the picture, Save
 * writes it over the page: the saved page differs from the page where the red text went.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageTextTest {

    @Test
    public void typedTextLandsInTheSavedPage() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        Bitmap before = BitmapFactory.decodeFile(page.getPath());

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.filterTextName));
        View textTool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        Ui.await(() -> textTool.findViewById(ResourceIds.idLoadingContainer).isShown() ? null : textTool);
        ((EditText) textTool.findViewById(ResourceIds.idTextInput)).setText("WWWWWW");
        // the colour row's second swatch: red
        RecyclerView colours = textTool.findViewById(ResourceIds.idFilterList);
        Ui.await(() -> colours.getChildCount() > 1 ? colours : null).getChildAt(1).performClick();
        textTool.findViewById(ResourceIds.idDoneButton).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        Bitmap after = BitmapFactory.decodeFile(page.getPath());
        int changed = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                int a = before.getPixel(x, y), b = after.getPixel(x, y);
                if (Math.abs((a >> 16 & 0xFF) - (b >> 16 & 0xFF)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) + Math.abs((a & 0xFF) - (b & 0xFF)) > 150) {
                    changed++;
                }
            }
        }
        System.out.println("pixels the text changed: " + changed);
        assertTrue(changed > 200);
    }
}
