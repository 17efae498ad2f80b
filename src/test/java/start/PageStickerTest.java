package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoView;
import com.altarel.IMP.ui.viewcontroller.ViewController;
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
 * Stickers on a page: the scanned page's Edit (ScanEditPageTest's steps) opens the photo editor; Stickers
 * opens the sticker tool, whose picker lists the sticker server's catalog (stubs/server/ImpEndpoints: categories and
 * the archive, via CloudStickersManager); the first sticker (solid 0xE74C3C) is placed in the middle, Done, then Save:
 * the saved page has the sticker's red where it had none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageStickerTest {

    @Test
    public void aPickedStickerLandsInTheSavedPage() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        assertEquals(0, stickerRed(BitmapFactory.decodeFile(page.getPath())));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        // the tool bar scrolls sideways: on to Stickers
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.stickers));
        firstSticker().performClick();
        View stickerTool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        // the page shows (the progress goes) with the sticker on it: Done
        Ui.await(() -> stickerTool.findViewById(ResourceIds.progressContainer).isShown() ? null : stickerTool);
        // the picture's aspect ratio leaves the cell's rotation alone
        StickeredPhotoView photo = stickerTool.findViewById(ResourceIds.photoView);
        assertEquals(0f, photo.getDataSource().getCellData(photo).rotation, 0f);
        stickerTool.findViewById(ResourceIds.doneButton).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        int red = stickerRed(BitmapFactory.decodeFile(page.getPath()));
        System.out.println("sticker pixels in the saved page: " + red);
        assertTrue(red > 100);
    }

    /** The sticker picker's first sticker, once the picker shows it. */
    static View firstSticker() throws InterruptedException {
        return Ui.await(() -> {
            ViewController picker = ViewController.getActiveDialog();
            RecyclerView list = picker == null || picker.getView() == null ? null : picker.getView().findViewById(ResourceIds.stickerList);
            if (list == null) return null;
            for (int i = 0; i < list.getChildCount(); i++) {
                View target = list.getChildAt(i).findViewById(ResourceIds.clickTarget);
                if (target != null && target.isShown()) return target;
            }
            return null;
        });
    }

    /** Pixels near the first sticker's colour (0xE74C3C). */
    private static int stickerRed(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs((p >> 16 & 0xFF) - 0xE7) < 40 && Math.abs((p >> 8 & 0xFF) - 0x4C) < 40 && Math.abs((p & 0xFF) - 0x3C) < 40) {
                    count++;
                }
            }
        }
        return count;
    }
}
