package start;

import android.app.Activity;

import app.clientaction.ClientActionFactory;

import analytics.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.ProductServer;

/**
 * Issue 35, client actions of the highlights cards: a promotion card's action (promotion/open with its event name)
 * tracks the promotion event (the analytics' debug mode shows it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ClientActionPromotionTest {

    @Test
    public void aPromotionActionTracksThePromotion() throws Exception {
        Activity main = SignedIn.mainScreen("pat", "secret");
        AnalyticsManager.preferences.setDebugMode(true);

        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/promotion/open?eventname=winter_offer").execute();
        Ui.await(() -> ShadowToast.showedToast("Event: event_promotion") ? true : null);
    }
}
