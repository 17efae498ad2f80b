package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidPromotedPlanScreen;
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.gallavio.subscription.model.Plan;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;


/**
 * Issue 5, premium feature hook and promoted plan: a free user reaches a premium-only feature's hook (by
 * its screen id, as the gallery's collage and montage hooks open it); once the app knows the server's
 * plans (its refresh after the server's wake-up) the hook's upgrade button opens the promoted plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PremiumFeatureHookTest {

    @Test
    public void theHookOpensThePromotedPlan() throws Exception {
        // The device is online (validated internet, which the refresh waits for).
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        SignedIn.mainScreen("hank", "secret", "Hank", true);
        // The server wakes the device up; the app's refresh takes the server's plans (the subscription changed).
        Robolectric.setupService(GCMMessageListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("type", "wakeup").build());
        Plan promoted = Ui.await(() -> PlansRepository.create().findDefaultPlan().orElse(null));
        assertEquals("premium", promoted.getName());
        Activity hook = SignedIn.open(Controller.ScreenID.PREMIUM_FEATURE_HOOK_UPGRADE_SCREEN_ID);
        assertEquals(PremiumFeatureHookUpgradeScreen.class, hook.getClass());
        System.out.println("hook: " + StartRunner.visibleTexts(hook));
        TextView main = hook.findViewById(R.id.premium_feature_hook_message_main);
        assertTrue(main.getText().toString().endsWith("This is a premium feature"));
        View upgrade = hook.findViewById(R.id.premium_feature_hook_button);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();

        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("upgrade opens: " + next);
        assertEquals(AndroidPromotedPlanScreen.class.getName(), next.getComponent().getClassName());
    }
}
