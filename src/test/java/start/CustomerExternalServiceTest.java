package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Feature hints in turn (RoundRobinNotificationHandler): each run of the hints work notifies the next
 * feature that is ready: the TV panel, then the operator's service (WelcomeNotifier). In the build that offers the
 * customer external service (values-mcc280), its invitation opens the main screen, which opens the service's page,
 * the customization's customer external service url, in a web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc280")
public class CustomerExternalServiceTest {

    @Test
    public void theNextHintInTurnOpensTheServicePage() throws Exception {
        TvPanelTest.dayTime();
        SignedIn.mainScreen("olga", "secret", null, true);
        Notification first = TvPanelTest.hintAfterTheNextRun(null);
        Notification second = TvPanelTest.hintAfterTheNextRun(first);
        assertTrue(TvPanelTest.title(first), TvPanelTest.title(first).contains("Your pictures on your TV"));
        // The hint next in turn after the TV panel: the operator's service.
        assertTrue(TvPanelTest.title(second), TvPanelTest.title(second).startsWith("More from your operator"));
        assertEquals("https://services.example.com/customer", TvPanelTest.pageOpenedBy(second));
    }
}
