package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.activities.AndroidPromotedPlanScreen;
import com.gallavio.dal.PlansRepository;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.SsoEndpoints;

/**
 * Upgrades: in the build whose upgrade is the operator's own page (values-mcc290), the user taps the
 * promoted plan's activate button (SubscriptionNavigationHelper -> SsoUpgradeController -> SsoidFetchTask): the app
 * asks the server for a single sign-on id and opens the upgrade page in its web view, signed in with that id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc290")
public class SsoUpgradeTest {

    @Test
    public void theUpgradeOpensTheOperatorsPageWithTheServersSsoid() throws Exception {
        Ui.connectNetwork(); // the refresh waits for validated internet
        SignedIn.mainScreen("sven", "secret", account -> account.profile.put("acceptedtermsandconditions", true));
        // The server wakes the device up; the app's refresh takes the server's plans.
        Robolectric.setupService(GCMMessageListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("type", "wakeup").build());
        Ui.await(() -> PlansRepository.create().findDefaultPlan().orElse(null));
        Activity promoted = StartRunner.run(AndroidPromotedPlanScreen.class.getName(), Collections.emptyMap(), 30_000);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        promoted.findViewById(R.id.btn_promoted_plan_activate).performClick();

        Intent page = Ui.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getExtras() != null && next.getExtras().containsKey("PARAM_URL") ? next : null;
        });
        String url = String.valueOf(page.getExtras().get("PARAM_URL"));
        System.out.println("upgrade page: " + page + " " + url);
        String ssoid = SsoEndpoints.ssoidOf("sven");
        assertEquals("https://upgrade.example.com/plans?ssoid=" + ssoid, url.substring(0, url.indexOf("&expirationtime=")));
    }
}
