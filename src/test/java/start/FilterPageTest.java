/*
 * Drives a scanned page's photo editor through its Filters tool and then judges the saved page by
 * its pixel colours. The ScanEditPageTest helpers scan a page, open its Edit, pick entries from
 * lists and save. warmth is measured on the page file on disk before and after the edit, so both
 * numbers come from the same file, and the second is read after the editor has rewritten it.
 */
package start;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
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
 * The photo editor's Filters tool (FilterListFragment): the scanned page's Edit (ScanEditPageTest's steps)
 * opens the photo editor; Filters, Sepia picked from the filter list, Done, then Save: the saved grey page turns warm,
 * its red above its blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = {ShadowPdfDocument.class, ShadowAllocation.class})
public class FilterPageTest {

    @Test
    public void aSepiaFilterWarmsTheSavedPage() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        int before = warmth(BitmapFactory.decodeFile(page.getPath()));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.image_filters));
        // The tool's fragment carries the tag "editor_fragment_tag"; its view holds both the
        // filters list and the Done button.
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        // The filters list gets its adapter only later, so this wait returns null until one is set
        // and the pick runs on a filled list.
        ScanEditPageTest.pick(Ui.await(() -> {
            RecyclerView filters = tool.findViewById(R.id.filters);
            return filters.getAdapter() != null ? filters : null;
        }), editor.getString(StringIds.filterSepia));
        Ui.clickable(tool.findViewById(R.id.header_done)).performClick();
        // Waits for the tool's fragment to be gone, the sign that Done was handled, before Save is
        // pressed.
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        int after = warmth(BitmapFactory.decodeFile(page.getPath()));
        System.out.println("page's red over blue before " + before + ", after " + after);
        // A margin of 10 asks for a clear shift toward red rather than a difference of a step or
        // two.
        assertTrue(after > before + 10);
    }

    /** The page's red less its blue, averaged over its pixels. */
    static int warmth(Bitmap bitmap) {
        // A long sum keeps a large page from overflowing: each pixel adds up to 255 in either
        // direction.
        long sum = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // In an ARGB pixel, bits 16 to 23 are red and the low 8 bits blue; for 0xFFC08040 this
        // adds 0xC0 - 0x40, that is 192 - 64 = 128.
        for (int p : pixels) sum += (p >> 16 & 0xFF) - (p & 0xFF);
        // Integer division truncates toward zero, so an average of -0.6 becomes 0.
        return (int) (sum / pixels.length);
    }
}
