package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.transfer.view.DefaultTransferView;
import server.ProductServer;

/**
 * Transfer cards (ui/TransferAdapter): offline, a new camera picture waits for its upload; the Highlights
 * tab shows the upload's card (DefaultTransferView) telling that the backup waits for a connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TransferCardTest {

    @Test
    public void theHighlightsShowTheWaitingUploadsCard() throws Exception {
        ProductServer.start().addAccount("tara", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        Browse.grantMediaAccess();
        DeviceMedia.install();
        Activity main = Browse.logInToMainScreen("tara", "secret");

        UploadNotificationTest.setNetwork(app, app.getSystemService(ConnectivityManager.class), NetworkInfo.State.DISCONNECTED);
        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", "a jpeg from the camera".getBytes("UTF-8"));

        // The user turns to the Highlights tab: its list starts with the upload's card, which tells that the
        // backup waits for a connection.
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        View title = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            DefaultTransferView card = Browse.find(main.getWindow().getDecorView(), DefaultTransferView.class);
            return card == null ? null : Ui.withText(card, "Backup waiting for a connection");
        });
        System.out.println("highlights: " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/transfercard.png"));
        assertTrue(title.isShown());
    }
}
