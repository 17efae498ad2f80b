package start;

import static org.junit.Assert.assertEquals;

import com.gallavio.android.GCMInstanceIdListenerService;
import com.gallavio.client.controller.Controller;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.BackgroundEndpoints;

/**
 * Push token: Firebase hands the app a new push token (FCM's stand-in: onNewToken on the
 * manifest's token service, as PushOpenUrlTest hands a message to the messaging service); GcmController sends the
 * token to the server for this device and keeps it. Robolectric has no Play services' instance-id service
 * (FirebaseMessaging.getToken fails with MISSING_INSTANCEID_SERVICE): the shadow gives the current token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = PushTokenTest.ShadowFirebaseMessaging.class)
public class PushTokenTest {

    static volatile String currentToken = "first-token";

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @Implementation
        protected Task<String> getToken() {
            return Tasks.forResult(currentToken);
        }
    }

    @Test
    public void aNewTokenIsSavedOnTheServer() throws Exception {
        SignedIn.mainScreen("pia", "secret");
        currentToken = "refreshed-token";

        Robolectric.buildService(GCMInstanceIdListenerService.class).create().get().onNewToken(currentToken);

        String device = Controller.getInstance().getConfiguration().loadDeviceId();
        Ui.await(() -> "refreshed-token".equals(Controller.getInstance().getConfiguration().getGoogleCloudMessagingToken()) ? Boolean.TRUE : null);
        assertEquals("refreshed-token", BackgroundEndpoints.pushTokensOf("pia").get(device));
    }
}
