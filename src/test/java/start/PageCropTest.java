/*
 * Drives the photo editor's crop tool end to end on a scanned page and checks that the saved file
 * comes out square and shorter. ScanEditPageTest supplies the scanned page, the intent into the
 * editor, the page's file and the save step. The same file is read before and after, so it serves
 * as both input and output. The UI is worked through its visible texts. The fragment tagged
 * editor_fragment_tag appearing marks the tool open, and its removal marks the tool closed. The
 * test also calls the crop view's async crop directly, to check that its callback runs on another
 * thread.
 */
package start;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.altarel.IMP.photoeditor.crop.CropImageView;
import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.StringIds;

/**
 * The photo editor's Crop tool (CropFragment): the scanned page's Edit (ScanEditPageTest's steps) opens the
 * photo editor; Transform, Crop, the Square ratio, Apply, then Save: the saved page is square. (The tool's layout was an
 * empty frame: it crashed on opening.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageCropTest {

    @Test
    public void aSquareCropMakesTheSavedPageSquare() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        Bitmap before = BitmapFactory.decodeFile(page.getPath());
        // The page must start taller than wide; otherwise a square result would not show that the
        // crop changed anything.
        assertTrue(before.getHeight() > before.getWidth());

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        View root = editor.getWindow().getDecorView();
        // Crop is reached through Transform, so Transform is clicked first.
        Ui.clickable(Ui.await(() -> Ui.withText(root, editor.getString(StringIds.transform)))).performClick();
        Ui.clickable(Ui.await(() -> Ui.withText(root, editor.getString(StringIds.filterCropName)))).performClick();
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        Ui.clickable(Ui.await(() -> Ui.withText(tool, editor.getString(ResourceIds2.cropSquare)))).performClick();
        CropImageView crop = tool.findViewById(ResourceIds.cropImageView);
        // Waits until the crop view reports ready and the loading overlay is hidden, so the Square
        // ratio is in place before anything is cropped or applied.
        Ui.await(() -> crop.isCropReady() && !tool.findViewById(ResourceIds.loadingOverlay).isShown() ? crop : null);
        // the crop runs off the UI thread
        AtomicReference<Thread> cropThread = new AtomicReference<>();
        // The callback only records which thread ran it; the bitmap and the error are ignored.
        crop.cropAsync((bitmap, e) -> cropThread.set(Thread.currentThread()));
        // await keeps polling until the callback has stored its thread; that thread must differ
        // from the test's own thread.
        assertNotSame(Thread.currentThread(), Ui.await(cropThread::get));
        tool.findViewById(ResourceIds.applyButton).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        Bitmap after = BitmapFactory.decodeFile(page.getPath());
        System.out.println("page " + before.getWidth() + "x" + before.getHeight() + " cropped to " + after.getWidth() + "x" + after.getHeight());
        // The height must shrink, and width and height must end within one pixel of each other to
        // allow for rounding, e.g. 1000x1400 cropped to 1000x1000 or 1000x1001.
        assertTrue(after.getHeight() < before.getHeight());
        assertTrue(Math.abs(after.getWidth() - after.getHeight()) <= 1);
    }
}
