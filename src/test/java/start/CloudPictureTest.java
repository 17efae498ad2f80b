package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageCellView;

import app.resources.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * The story SDK's image loader: a collage of two pictures kept on the server (not on the device). Drawn, each cell of
 * the collage editor asks ImageManager for its picture; HttpImageFetcher downloads it from the server and the cell
 * shows it (the picture's colour in the bitmap the cell draws).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CloudPictureTest {

    @Test
    public void theCollageCellsShowTheServersPictures() throws Exception {
        ProductServer.Account clara = ProductServer.start().addAccount("clara", "secret");
        DataEndpoints.addFeature(clara, "collage", "active");
        String key = ProductServer.start().openSession(clara);
        MediaSyncTest.storeOnServer(key, "red.jpg", jpeg(Color.RED));
        MediaSyncTest.storeOnServer(key, "blue.jpg", jpeg(Color.BLUE));
        CollageEditorController editor = Collage.openEditor(MediaSyncTest.syncedGallery("clara", "secret"));

        assertEquals(new TreeSet<>(Arrays.asList("blue", "red")), shownColours(editor));

        // offline, "Done" asks first; "Cancel" there leaves no "saving" progress behind
        Activity activity = editor.requireActivity();
        shadowOf((ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editor.getView().findViewById(ResourceIds.doneButton).performClick();
        View ask = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing()
                && Ui.withText(Browse.latestDialog().getWindow().getDecorView(), "Save anyway") != null ? Browse.latestDialog().getWindow().getDecorView() : null);
        Ui.clickable(Ui.withText(ask, "Cancel")).performClick();
        Ui.await(() -> ask.isShown() ? null : ask);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Lays the collage editor out on the display and draws its cells until each shows its picture: the colours shown. */
    static Set<String> shownColours(CollageEditorController editor) throws Exception {
        // a frame of the screen (the test's looper runs no traversal of the editor's window): laid out on the display
        View root = editor.getView().getRootView();
        android.util.DisplayMetrics display = editor.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        List<View> cells = new ArrayList<>();
        for (View cell : cells(editor.getView())) {
            if (ReflectionHelpers.getField(cell, "cell") != null && cell.getWidth() > 0) {
                cells.add(cell);
            }
        }
        assertEquals(2, cells.size());
        // drawn, each cell asks the image loader for its picture and then draws it
        Set<String> shown = new TreeSet<>();
        for (View cell : cells) {
            Bitmap drawn = Ui.await(() -> {
                // a frame, as the screen draws one after each invalidate (a reloaded cell asks again when drawn)
                cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
                return (Bitmap) ReflectionHelpers.callInstanceMethod(cell, "getBitmapForDrawing");
            });
            int pixel = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            System.out.println("cell " + ((com.altarel.IMP.medialibrary.MediaItem) ReflectionHelpers.getField(
                    ReflectionHelpers.getField(cell, "cell"), "item")).getAssetUrl() + " shows " + Integer.toHexString(pixel));
            shown.add(android.graphics.Color.red(pixel) > 200 && android.graphics.Color.blue(pixel) < 60 ? "red"
                    : android.graphics.Color.blue(pixel) > 200 && android.graphics.Color.red(pixel) < 60 ? "blue" : "other");
        }
        return shown;
    }

    private static List<View> cells(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof PhotoCollageCellView) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(cells(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    static byte[] jpeg(Color color) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
