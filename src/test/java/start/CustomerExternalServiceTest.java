package start;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Customer external service: in the build that offers it (values-mcc280), its invitation (the notification that
 * WelcomeNotifier shows; the highlight card sends the same extra) opens the main screen, which opens the service's
 * page, the customization's customer external service url, in a web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc280")
public class CustomerExternalServiceTest {

    @Test
    public void theInvitationOpensTheServicePage() throws Exception {
        SignedIn.mainScreen("olga", "secret", null, true);
        Controller.getInstance().getNotificationController().showCustomerExternalServiceNotification();
        assertEquals("https://services.example.com/customer", TvPanelTest.pageOpenedBy(
                Work.notified(12, "operator", Controller.ScreenID.SPLASH_SCREEN_ID)));
    }
}
