/*
 * Registers observers on two topics of the shared notification center and posts to both. A
 * throwing observer is registered first on the scanned topic. The listener is registered on both
 * topics and then removed from one. Only one delivery should reach the listener.
 */
package app.media4;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationCenterTest {
    @Test
    public void postsToEachObserverOfTheTopicAndGoesOnPastAFailingOne() {
        // The shared center is acquired here and released in the finally block, so it is freed
        // even when an assert fails.
        NotificationCenter.acquire();
        try {
            final List<Object> received = new ArrayList<>();
            NotificationHandler failing = (name, sender, properties) -> {
                throw new IllegalStateException("observer fails");
            };
            NotificationHandler listening = (name, sender, properties) -> received.add(name + ":" + sender);
            NotificationCenter center = NotificationCenter.getInstance();
            // The failing observer is registered before the listener, so the listener is reached
            // only if delivery continues past the exception.
            center.addObserver(failing, "scanner.did.scan");
            center.addObserver(listening, "scanner.did.scan");
            center.addObserver(listening, "app.suspending");

            center.postNotification("scanner.did.scan", "full", null);
            // Removing the listener from app.suspending leaves its scanner.did.scan registration
            // in place.
            center.removeObserver(listening, "app.suspending");
            center.postNotification("app.suspending", null, null);

            assertEquals(1, received.size());
            // The handler records the topic and the sender, so the single entry names the scanned
            // topic and the sender full.
            assertEquals("scanner.did.scan:full", received.get(0));
        } finally {
            NotificationCenter.release();
        }
    }
}
