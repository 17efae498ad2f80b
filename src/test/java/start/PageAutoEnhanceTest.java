package start;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.RescaleOp;
import java.io.File;

import resources.StringIds;
import resources.ViewIds;

/**
 * The photo editor's Auto Enhance tool (AutoEnhanceFragment, PhotoUtils.autoAdjust): the scanned page's
 * Edit opens the photo editor; Auto Enhance, OK, then Save: the dim saved page's levels are stretched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageAutoEnhanceTest {

    @Test
    public void autoEnhanceStretchesTheSavedPagesLevels() throws Exception {
        // a dim page (its white at 60%) scanned up to the preview, behind the key check
        Scan scan = Scan.toPreview(Browse.activityOf(Browse.galleryWithScreenshots("alice", "secret", java.awt.Color.RED)),
                ScanDocumentTest.jpeg(new RescaleOp(0.6f, 0, null).filter(ScanDocumentTest.page(), null)));
        CollageTest.behindTheKeyCheck();
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(scan.scanner);
        File page = ScanEditPageTest.page(toEditor);
        int[] before = levels(BitmapFactory.decodeFile(page.getPath()));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.auto_enhance));
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        Ui.clickable(Ui.await(() -> Ui.withText(tool, editor.getString(android.R.string.ok)))).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        int[] after = levels(BitmapFactory.decodeFile(page.getPath()));
        System.out.println("page's darkest and brightest grey before " + before[0] + ".." + before[1] + ", after " + after[0] + ".." + after[1]);
        assertTrue(after[1] - after[0] > before[1] - before[0] + 20);
    }

    /** The grey page's darkest and brightest level (its green), leaving out 1% of its pixels at either end. */
    private static int[] levels(Bitmap bitmap) {
        int[] histogram = new int[256];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) histogram[bitmap.getPixel(x, y) >> 8 & 0xFF]++;
        }
        int clip = bitmap.getWidth() * bitmap.getHeight() / 100;
        int dark = 0, bright = 255;
        for (int sum = 0; (sum += histogram[dark]) <= clip; dark++) { }
        for (int sum = 0; (sum += histogram[bright]) <= clip; bright--) { }
        return new int[] {dark, bright};
    }
}
