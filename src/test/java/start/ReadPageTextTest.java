package start;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.altarel.rtscannersdk.ui.PreviewFragment;
import com.altarel.rtscannersdk.ui.TextDetectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

/**
 * Read a page: the user scans a printed page from the gallery's scan action (values-mcc050) and, in the
 * preview, taps "Text": the text detection screen shows the page's text (read by the plain recognizer that stands in
 * for ML Kit's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050")
public class ReadPageTextTest {

    @Test
    public void thePagesTextIsRead() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("alice", "secret", Color.RED);
        FragmentActivity scanner = Scan.toPreview(Browse.activityOf(grid), printedPage("SCAN 42")).scanner;

        // The preview taps through to text detection only once it shows the selected page.
        Ui.await(() -> {
            ImageView page = (ImageView) Scan.shown(scanner, PreviewFragment.class, R.id.preview);
            return page != null && page.getDrawable() != null ? page : null;
        });
        Ui.await(() -> Scan.shown(scanner, PreviewFragment.class, R.id.ocrButton)).performClick();
        TextView text = (TextView) Ui.await(() -> {
            TextView detected = (TextView) Scan.shown(scanner, TextDetectionFragment.class, R.id.detectedText);
            return detected != null && detected.getText().length() > 0 ? detected : null;
        });
        System.out.println("read: " + text.getText());
        assertEquals("SCAN 42", text.getText().toString());
    }

    /** A white sheet with one printed line on a dark desk, as a JPEG. */
    private static byte[] printedPage(String line) {
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.rgb(40, 40, 40));
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        canvas.drawRect(80, 100, 400, 540, paint);
        paint.setColor(android.graphics.Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(56);
        paint.setLetterSpacing(0.15f);
        canvas.drawText(line, 100, 340, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
