package start;

import static org.junit.Assert.assertNotNull;

import app.transfer.notification.TransferNotifier;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Notifications: while the signed-in user's credentials wait for a check, the download worker still gets a
 * notification to run in the foreground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DownloadCredCheckNotificationTest {

    @Test
    public void theDownloadWorkerGetsANotificationWhileCredentialsWaitForACheck() throws Exception {
        SignedIn.mainScreen("ivo", "secret");
        Controller controller = Controller.getInstance();
        controller.getConfiguration().setCredCheckPending(true);
        assertNotNull(TransferNotifier.getInstance(RuntimeEnvironment.getApplication(), controller.getConfiguration(),
                controller.getConnectionProvider()).currentNotification());
    }
}
