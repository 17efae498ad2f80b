package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.altarel.rtscannersdk.ui.PreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Crop and enhance a photo: the gallery's "+", "Scan", "Photo"; the captured photo cropped at its detected
 * corners goes straight to the preview, whose "Save", "JPG" returns it to the gallery, which saves it: the photo is the
 * sheet with 25 pixels trimmed from each side and enhanced (the grey lines come out darker, where the saturation step
 * alone would brighten them by 4%).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050")
public class ScanPhotoTest {

    @Test
    public void aScannedPhotoIsTrimmedAndEnhanced() throws Exception {
        Scan scan = Scan.toCamera(Browse.activityOf(Browse.galleryWithScreenshots("alice", "secret", Color.RED)),
                ScanDocumentTest.jpeg(dullPage()), 0);
        FragmentActivity scanner = scan.scanner;
        Scan.capture(scanner);
        // Cropped, the photo goes straight to the preview: "Save", "JPG"; the result goes back to the gallery, which saves it.
        Ui.await(() -> Scan.shown(scanner, PreviewFragment.class, R.id.saveButton)).performClick();
        Scan.pick(Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing() ? Browse.latestDialog() : null), 1);
        Ui.await(() -> scanner.isFinishing() ? scanner : null);
        Intent result = shadowOf(scanner).getResultIntent();
        shadowOf(scan.main).receiveResult(scan.request.intent, shadowOf(scanner).getResultCode(), result);
        File photo = Ui.await(() -> jpgIn(Environment.getExternalStorageDirectory()));
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        int darker = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                darker += (saved.getPixel(x, y) >> 8 & 0xFF) < 116 ? 1 : 0;
            }
        }
        System.out.println("saved: " + photo + " " + saved.getWidth() + "x" + saved.getHeight() + ", darker than the lines: " + darker);
        assertTrue(Math.abs(saved.getWidth() - 270) <= 3 && Math.abs(saved.getHeight() - 390) <= 3);
        assertTrue(darker > saved.getWidth() * saved.getHeight() / 20);
    }

    /** A dull sheet (grey 215, 320x440) with lines of grey text (120) on a dark desk. */
    private static BufferedImage dullPage() {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, 480, 640);
        g.setColor(new Color(215, 215, 215));
        g.fillRect(80, 100, 320, 440);
        g.setColor(new Color(120, 120, 120));
        for (int y = 150; y < 500; y += 30) {
            g.fillRect(110, y, 260, 8);
        }
        g.dispose();
        return image;
    }

    /** The JPEG file under the folder, but for the gallery's screenshots, or null. */
    private static File jpgIn(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? (files[i].getName().equals("Screenshots") ? null : jpgIn(files[i]))
                    : files[i].getName().endsWith(".jpg") && files[i].length() > 0 ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
