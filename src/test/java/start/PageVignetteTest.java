package start;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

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
 * The photo editor's Vignette tool (BrightnessFragment): the scanned page's Edit (ScanEditPageTest's steps)
 * opens the photo editor; Vignette, its slider dragged to the dark end, Apply, then Save: the saved page's corner is
 * darker than before. (The tool's layout lacked the controls EditorViewFragmentBase hides and shows: it crashed.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageVignetteTest {

    @Test
    public void aVignetteDarkensTheSavedPagesCorners() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        int before = brightness(BitmapFactory.decodeFile(page.getPath()));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.vignette));
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        SeekBar slider = Ui.await(() -> {
            SeekBar found = tool.findViewById(ResourceIds.sliderSeekBar);
            return found != null && found.isShown() && found.getWidth() > 0 ? found : null;
        });
        // the user drags the slider to its right end (the dark vignette)
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        Ui.await(() -> tool.findViewById(ResourceIds.progressContainer).isShown() ? null : tool);
        tool.findViewById(ResourceIds.applyButton).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        int after = brightness(BitmapFactory.decodeFile(page.getPath()));
        System.out.println("corner brightness before " + before + ", after " + after + " (slider " + slider.getProgress() + "/" + slider.getMax() + ")");
        assertTrue(after < before - 20);
    }

    /** The page's top left corner pixel: its red, green and blue added up. */
    private static int brightness(Bitmap bitmap) {
        int p = bitmap.getPixel(1, 1);
        return (p >> 16 & 0xFF) + (p >> 8 & 0xFF) + (p & 0xFF);
    }
}
