package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.altarel.rtscannersdk.ui.CropFragment;
import com.altarel.rtscannersdk.ui.CropOverlayView;
import com.altarel.rtscannersdk.ui.PreviewFragment;
import com.altarel.rtscannersdk.ui.ScannerFragment;
import uk.co.markormesher.android_fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Round 5, scanner job 1: in the build whose gallery offers the scan (values-mcc050), the user taps the gallery's "+",
 * "Scan", "Document", holds the capture button over a page (the camera stand-in hands over the picture below), crops,
 * goes to the preview and saves as PDF; back in the gallery the document is saved as a PDF with the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class ScanDocumentTest {

    @Test
    public void aScannedPageIsSavedAsPdf() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("alice", "secret", Color.RED);
        Activity main = Browse.activityOf(grid);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraSees(page());

        // The gallery's "+": its sheet's scan entry, then the document kind.
        Ui.await(() -> {
            FloatingActionButton fab = Browse.find(main.getWindow().getDecorView(), FloatingActionButton.class);
            return fab != null && fab.hasOnClickListeners() ? fab : null;
        }).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing() ? Browse.latestDialog() : null);
        View scan = sheet.findViewById(R.id.menu_photo_scan_layout);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        Dialog kinds = Browse.nextDialog(sheet);
        ListView list = Ui.await(() -> Browse.find(kinds.getWindow().getDecorView(), ListView.class));
        shadowOf(list).performItemClick(1);

        ShadowActivity.IntentForResult toScanner = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        FragmentActivity scanner = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toScanner.intent.getComponent().getClassName()).asSubclass(Activity.class), toScanner.intent)
                .setup().get();

        // Hold the capture button until the picture is taken and the crop screen shows it.
        View capture = Ui.await(() -> shown(scanner, ScannerFragment.class, R.id.buttonCapture));
        capture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, capture.getWidth() / 2f, capture.getHeight() / 2f, 0));
        View crop = Ui.await(() -> shown(scanner, CropFragment.class, R.id.cropButton));
        Ui.await(() -> {
            CropOverlayView view = Browse.find(crop.getRootView(), CropOverlayView.class);
            return view.getCropRectangle() != null ? view : null;
        });
        crop.performClick();

        // Back on the camera screen with the page, "Save" leads to the preview; there "Save", "PDF".
        Ui.await(() -> shown(scanner, ScannerFragment.class, R.id.buttonDone)).performClick();
        Ui.await(() -> shown(scanner, PreviewFragment.class, R.id.saveButton)).performClick();
        Dialog saveAs = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing()
                && Browse.find(Browse.latestDialog().getWindow().getDecorView(), ListView.class) != null ? Browse.latestDialog() : null);
        shadowOf(Browse.find(saveAs.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        Ui.await(() -> scanner.isFinishing() ? scanner : null);

        // The scanner's result goes back to the gallery, which saves the document.
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("com.altarel.scanner.EXT_INVOCATION_END", result.getAction());
        shadowOf(main).receiveResult(toScanner.intent, shadowOf(scanner).getResultCode(), result);
        File pdf = Ui.await(() -> pdfIn(Environment.getExternalStorageDirectory()));
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        System.out.println("saved: " + pdf + " " + pdf.length() + " bytes");
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains("/Type /Page ") || content.contains("/Type/Page"));

        // The page's picture is the sheet cropped out of the desk: its text lines, none of the dark desk around it.
        int start = content.indexOf("stream\n", content.indexOf("/DCTDecode")) + "stream\n".length();
        byte[] jpeg = java.util.Arrays.copyOfRange(content.getBytes(StandardCharsets.ISO_8859_1), start,
                content.indexOf("\nendstream", start));
        BufferedImage picture = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        int dark = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                dark += (picture.getRGB(x, y) & 0xFF) < 100 ? 1 : 0;
            }
        }
        double share = dark / (double) (picture.getWidth() * picture.getHeight());
        System.out.println("page: " + picture.getWidth() + "x" + picture.getHeight() + ", dark share " + share);
        assertTrue(share > 0.05 && share < 0.35);
    }

    /** A PDF file with content under the folder, or null. */
    private static File pdfIn(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? pdfIn(files[i])
                    : files[i].getName().endsWith(".pdf") && files[i].length() > 0 ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A sheet of paper with lines of text on a dark desk. */
    private static BufferedImage page() {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, 480, 640);
        g.setColor(Color.WHITE);
        g.fillRect(80, 100, 320, 440);
        g.setColor(Color.BLACK);
        for (int y = 150; y < 500; y += 30) {
            g.fillRect(110, y, 260, 8);
        }
        g.dispose();
        return image;
    }

    /** What the camera (the stand-in's feed, files/camera-feed) will take a picture of. */
    private static void cameraSees(BufferedImage picture) throws Exception {
        File feed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera-feed");
        feed.mkdirs();
        ImageIO.write(picture, "jpg", new File(feed, "page.jpg"));
    }

    /** The view of the fragment's type once that fragment is resumed in the scanner and the view is shown. */
    private static View shown(FragmentActivity scanner, Class<? extends Fragment> type, int id) {
        for (Fragment host : scanner.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) {
                    View view = fragment.getView().findViewById(id);
                    return view != null && view.isShown() && view.isEnabled() ? view : null;
                }
            }
        }
        return null;
    }
}
