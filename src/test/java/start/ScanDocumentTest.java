package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Scan a page: in the build whose gallery offers the scan (values-mcc050), the user taps the gallery's "+",
 * "Scan", "Document", grants camera access, sees the page outlined live, holds the capture button over a page (the camera
 * stand-in hands over the picture below), crops, goes to the preview and saves as PDF; back in the gallery the document is
 * saved as a PDF with the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class ScanDocumentTest {

    @Test
    public void aScannedPageIsSavedAsPdf() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("alice", "secret", Color.RED);
        Scan scan = Scan.toPreview(Browse.activityOf(grid), jpeg(page()));
        FragmentActivity scanner = scan.scanner;

        // Before the capture the camera screen outlined the sheet (its left edge at x 80), not its middle.
        assertTrue(Scan.green(Bitmap.createBitmap(scan.outline, 74, 300, 12, 40)) > 0);
        assertEquals(0, Scan.green(Bitmap.createBitmap(scan.outline, 200, 300, 80, 40)));

        // In the preview: "Save", "PDF".
        Ui.await(() -> Scan.shown(scanner, PreviewFragment.class, R.id.saveButton)).performClick();
        Scan.pick(Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing() ? Browse.latestDialog() : null), 0);
        Ui.await(() -> scanner.isFinishing() ? scanner : null);

        // The scanner's result goes back to the gallery, which saves the document.
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("com.altarel.scanner.EXT_INVOCATION_END", result.getAction());
        shadowOf(scan.main).receiveResult(scan.request.intent, shadowOf(scanner).getResultCode(), result);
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
    static BufferedImage page() {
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

    static byte[] jpeg(BufferedImage picture) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }
}
