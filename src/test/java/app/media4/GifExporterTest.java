/*
 * Exports two solid-colour bitmaps as a GIF and reads the file back through ImageIO. The stub
 * loader returns red for one URI and blue for the other. The test then checks the frame count, the
 * width and one pixel of each frame.
 */
package app.media4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifExporterTest {
    /**
     * Each test image is 8 by 6 pixels and filled with one colour, so any pixel shows the frame's
     * colour.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void exportsEachImageAsAGifFrame() throws Exception {
        final Uri red = Uri.parse("file:///red.png");
        final Uri blue = Uri.parse("file:///blue.png");
        // Only decode produces images; load and loadAll do nothing.
        ThumbnailLoader loader = new ThumbnailLoader() {
            @Override
            public Bitmap decode(Uri uri) {
                return solid(uri.equals(red) ? Color.RED : Color.BLUE);
            }

            @Override
            public void load(Uri uri, LoadCallback callback) {
            }

            @Override
            public void loadAll(List<Uri> uris, ExecutorService executor, ErrorCallback callback) {
            }
        };
        File out = File.createTempFile("animation", ".gif");
        // The error starts non-null, so the assertNull fails unless the callback runs and reports
        // no error.
        final Throwable[] error = {new Exception("not called")};
        new GifExporter(loader, Executors.newSingleThreadExecutor())
                .submitExport(new AnimationConfig(Arrays.asList(red, blue)), out, (file, e) -> error[0] = e)
                .get();
        assertNull(error[0]);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            // One frame per input URI: red, then blue.
            assertEquals(2, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            BufferedImage second = reader.read(1);
            assertEquals(8, first.getWidth());
            // Pixel (3,3) lies inside the first 8 by 6 frame and must be opaque red.
            assertEquals(0xffff0000, first.getRGB(3, 3));
            // Pixel (7,5) is the bottom-right corner of the second frame and must be opaque blue.
            assertEquals(0xff0000ff, second.getRGB(7, 5));
        }
    }
}
