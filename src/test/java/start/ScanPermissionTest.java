package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.altarel.rtscannersdk.ui.FragmentPermissions;
import com.altarel.rtscannersdk.ui.ScannerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;

/**
 * Camera permission in the scanner: the gallery asks for camera access before it starts the scanner (Scan), so
 * the scanner's own permission screen (FragmentPermissions) opens when access was taken away in the system's settings
 * while the scanner was open: Android then recreates the scanner, which asks again; granted, its camera screen opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050")
public class ScanPermissionTest {

    @Test
    public void theScannerAsksAgainForCameraAccessTakenAway() throws Exception {
        Scan scan = Scan.toCamera(Browse.activityOf(Browse.galleryWithScreenshots("alice", "secret", Color.RED)),
                ScanDocumentTest.jpeg(ScanDocumentTest.page()));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Bundle state = new Bundle();
        scan.controller.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> again = Robolectric.buildActivity(scan.scanner.getClass(), scan.request.intent).setup(state);
        FragmentActivity scanner = (FragmentActivity) again.get();

        // The permission screen (its "Settings" button shown) asks; the system's dialog pauses the scanner, the user grants.
        Ui.await(() -> Scan.shown(scanner, FragmentPermissions.class, R.id.settingsButton));
        again.pause();
        Scan.grantCamera(scanner);
        again.resume();
        Ui.await(() -> Scan.shown(scanner, ScannerFragment.class, R.id.buttonCapture));
    }
}
