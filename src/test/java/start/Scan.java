package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.altarel.rtscannersdk.ui.CropFragment;
import com.altarel.rtscannersdk.ui.CropOverlayView;
import com.altarel.rtscannersdk.ui.ScannerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import uk.co.markormesher.android_fab.FloatingActionButton;

/**
 * What the scanner job tests share (in the build whose gallery offers the scan, values-mcc050): from the gallery's
 * "+", "Scan" (granting camera access when the gallery asks), "Document", the user waits for the page's outline over the
 * camera's image, holds the capture button over the page (the camera stand-in's feed, files/camera-feed, hands over the
 * picture that the test gives), crops it and goes on to the preview.
 */
public final class Scan {

    /** The gallery's activity. */
    public final Activity main;
    /** The scanner as the gallery started it, for its result. */
    public final ShadowActivity.IntentForResult request;
    /** The scanner's activity, at the preview of the scanned page (toCamera: at the camera screen), and its controller. */
    public final FragmentActivity scanner;
    public final ActivityController<? extends Activity> controller;
    /** The outline of the page that the camera screen drew over the camera's image, before the capture. */
    public final Bitmap outline;

    private Scan(Activity main, ShadowActivity.IntentForResult request, ActivityController<? extends Activity> controller, Bitmap outline) {
        this.main = main;
        this.request = request;
        this.scanner = (FragmentActivity) controller.get();
        this.controller = controller;
        this.outline = outline;
    }

    /** From the gallery (its activity), camera access granted when the gallery asks, the page (JPEG bytes) scanned up to the preview. */
    public static Scan toPreview(Activity main, byte[] pageJpeg) throws Exception {
        Scan scan = toCamera(main, pageJpeg, 1);
        FragmentActivity scanner = scan.scanner;
        capture(scanner);

        // Back on the camera screen with the page: its "Save" leads to the preview.
        Ui.await(() -> shown(scanner, ScannerFragment.class, R.id.buttonDone)).performClick();
        return scan;
    }

    /** On the camera screen, the page captured and cropped at its detected corners. */
    public static void capture(FragmentActivity scanner) throws Exception {
        // Hold the capture button until the picture is taken and the crop screen shows it with the page's detected corners.
        View capture = Ui.await(() -> shown(scanner, ScannerFragment.class, R.id.buttonCapture));
        capture.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, capture.getWidth() / 2f, capture.getHeight() / 2f, 0));
        View crop = Ui.await(() -> shown(scanner, CropFragment.class, R.id.cropButton));
        Ui.await(() -> {
            CropOverlayView view = Browse.find(crop.getRootView(), CropOverlayView.class);
            // Until detection ends the crop view offers its default corners, at a fifth of each side.
            return view.getCropRectangle() != null && view.getCropRectangle().getTopLeft().x != 0.2f ? view : null;
        });
        crop.performClick();
    }

    /** From the gallery, as toPreview, up to the camera screen that outlines the page. */
    public static Scan toCamera(Activity main, byte[] pageJpeg) throws Exception {
        return toCamera(main, pageJpeg, 1);
    }

    /** As toCamera, the scan kind picked: 0 photo, 1 document. */
    public static Scan toCamera(Activity main, byte[] pageJpeg, int kind) throws Exception {
        File feed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera-feed");
        feed.mkdirs();
        Files.write(new File(feed, "page.jpg").toPath(), pageJpeg);

        // The gallery's "+": its sheet's scan entry, then the document kind.
        Ui.await(() -> {
            FloatingActionButton fab = Browse.find(main.getWindow().getDecorView(), FloatingActionButton.class);
            return fab != null && fab.hasOnClickListeners() ? fab : null;
        }).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing() ? Browse.latestDialog() : null);
        View scan = sheet.findViewById(R.id.menu_photo_scan_layout);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        grantCamera(main);
        pick(Browse.nextDialog(sheet), kind);

        ShadowActivity.IntentForResult request = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class), request.intent).setup();
        FragmentActivity scanner = (FragmentActivity) controller.get();

        // The camera screen outlines the page it finds in the camera's image.
        ImageView overlay = (ImageView) Ui.await(() -> shown(scanner, ScannerFragment.class, R.id.overlayImage));
        Bitmap outline = Ui.await(() -> overlay.getDrawable() instanceof BitmapDrawable
                && green(((BitmapDrawable) overlay.getDrawable()).getBitmap()) > 0 ? ((BitmapDrawable) overlay.getDrawable()).getBitmap() : null);
        return new Scan(main, request, controller, outline);
    }

    /** The count of the picture's green pixels (the outline's colour). */
    public static int green(Bitmap picture) {
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            count += Color.alpha(pixel) > 128 && Color.green(pixel) > 200 && Color.red(pixel) < 100 ? 1 : 0;
        }
        return count;
    }

    /** The activity's request for camera access, granted as the user does in the system's dialog. */
    public static void grantCamera(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = Ui.await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Taps the item of the list dialog. */
    public static void pick(Dialog dialog, int item) throws InterruptedException {
        ListView list = Ui.await(() -> Browse.find(dialog.getWindow().getDecorView(), ListView.class));
        shadowOf(list).performItemClick(item);
    }

    /** The view of the fragment's type once that fragment is resumed in the scanner and the view is shown. */
    public static View shown(FragmentActivity scanner, Class<? extends Fragment> type, int id) {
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
