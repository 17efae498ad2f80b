package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.gallavio.android.GCMMessageListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Push handlers: a data push of type "openurl" (FCM's stand-in: the message handed to the manifest's
 * messaging service) is handed by PushHandlerFactory to its handler, which opens the pushed address in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushOpenUrlTest {

    @Test
    public void anOpenUrlPushOpensTheAddress() throws Exception {
        SignedIn.mainScreen("pia", "secret");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }

        Bundle push = new Bundle();
        push.putString("type", "openurl");
        push.putString("url", "https://example.com/offer");
        Robolectric.buildService(GCMMessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));

        Intent opened = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
    }
}
