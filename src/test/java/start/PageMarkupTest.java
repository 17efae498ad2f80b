package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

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
 * The photo editor's Markup tool (MarkupFragment with MarkupView): the scanned page's Edit opens the photo
 * editor; Markup, the red swatch, a stroke dragged across the drawing view's middle, Done, then Save: the saved
 * page's middle row is red along the stroke. (The tool's layout held none of the views the code looks up: it crashed.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class PageMarkupTest {

    @Test
    public void aRedStrokeDrawnOnThePageIsOnTheSavedPage() throws Exception {
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(ScanEditPageTest.scannedPage());
        File page = ScanEditPageTest.page(toEditor);
        assertEquals(0, redAcrossTheMiddle(BitmapFactory.decodeFile(page.getPath())));

        PhotoEditor editor = ScanEditPageTest.editor(toEditor);
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.design_markup));
        View tool = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag")).getView();
        Ui.await(() -> tool.findViewById(ResourceIds.loadingOverlay).isShown() ? null : tool);
        // the regular pen draws 3 wide; the brush size slider gives half its value as the width
        tool.findViewById(ResourceIds.penSolidButton).performClick();
        assertEquals(6, ((SeekBar) tool.findViewById(ResourceIds.sliderTray).findViewById(ResourceIds.slider)).getProgress());
        // the swatches: white, red, yellow, green, blue …
        RecyclerView swatches = tool.findViewById(ResourceIds.colorFilterList);
        Ui.await(() -> swatches.findViewHolderForAdapterPosition(1)).itemView.performClick();
        // a stroke from the drawing view's left to its right, through its middle
        View drawing = tool.findViewById(ResourceIds.markupView);
        float y = drawing.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, drawing.getWidth() / 2f, y, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, drawing.getWidth(), y, 0));
        tool.findViewById(ResourceIds.applyButton).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        ScanEditPageTest.save(editor);

        Bitmap after = BitmapFactory.decodeFile(page.getPath());
        int red = redAcrossTheMiddle(after);
        System.out.println("red pixels along the saved page's middle row: " + red + " of " + after.getWidth());
        assertTrue(red > after.getWidth() * 9 / 10);
    }

    /** How many pixels of the page's middle row are red. */
    private static int redAcrossTheMiddle(Bitmap bitmap) {
        int red = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int p = bitmap.getPixel(x, bitmap.getHeight() / 2);
            if ((p >> 16 & 0xFF) > 180 && (p >> 8 & 0xFF) < 90 && (p & 0xFF) < 120) red++;
        }
        return red;
    }
}
