package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidPromotedPlanScreen;
import com.gallavio.android.activities.SubscriptionPlanUpdateConfirmationActivity;
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.gallavio.subscription.model.Plan;

import com.google.firebase.messaging.RemoteMessage;

import server.DataEndpoints;
import server.PlanEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Premium feature hook and promoted plan: a free user reaches a premium-only feature's hook (by
 * its screen id, as the gallery's collage and montage hooks open it); once the app knows the server's
 * plans (its refresh after the server's wake-up) the hook's upgrade button opens the promoted plan, which shows the
 * server's premium plan with its features (each with its icon) and the way to the other plans; the user activates it,
 * confirms the charge, and the server holds the plan awaiting payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PremiumFeatureHookTest {

    @Test
    public void theHookOpensThePromotedPlan() throws Exception {
        Ui.connectNetwork(); // the refresh waits for validated internet
        // hank's account has the secure links feature (DataEndpoints' features), which the promoted plan describes.
        SignedIn.mainScreen("hank", "secret", account -> {
            account.profile.put("firstname", "Hank");
            account.profile.put("acceptedtermsandconditions", true);
            DataEndpoints.addFeature(account, "securelinks", "active");
        });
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

        // The promoted plan shows the server's premium plan with its features, each with its icon.
        Activity screen = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        ListView features = screen.findViewById(R.id.list_promoted_plan_features);
        Ui.await(() -> features.getAdapter() != null && features.getAdapter().getCount() > 0 ? features : null);
        System.out.println("promoted plan: " + StartRunner.visibleTexts(screen));
        assertEquals("Upgrade to Premium", ((TextView) screen.findViewById(R.id.txt_promoted_plan_upgrade_title)).getText().toString());
        View quota = features.getAdapter().getView(0, null, features);
        assertEquals("100 GB of storage", ((TextView) quota.findViewById(R.id.feature_description_title)).getText().toString());
        ImageView icon = quota.findViewById(R.id.feature_description_image);
        assertEquals(2131232739, shadowOf(icon.getDrawable()).getCreatedFromResId());
        View secureLinks = features.getAdapter().getView(features.getAdapter().getCount() - 1, null, features);
        assertEquals("Secure links", ((TextView) secureLinks.findViewById(R.id.feature_description_title)).getText().toString());
        assertEquals(2131232737, shadowOf(((ImageView) secureLinks.findViewById(R.id.feature_description_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_promoted_plan_other_solutions).getVisibility());

        // The user activates it: confirms the subscription and its charge; the server has the plan, awaiting payment.
        screen.findViewById(R.id.btn_promoted_plan_activate).performClick();
        AlertDialog subscribe = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult toConfirm = Ui.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            return started != null && started.intent.hasExtra("EXTRA_PLAN") ? started : null;
        });
        Activity confirm = Robolectric.buildActivity(SubscriptionPlanUpdateConfirmationActivity.class, toConfirm.intent).setup().get();
        confirm.findViewById(R.id.activity_confirmation_primary_button).performClick();
        shadowOf(screen).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), null);
        String[] subscription = Ui.await(() -> "premium".equals(PlanEndpoints.subscription("hank")[0])
                ? PlanEndpoints.subscription("hank") : null);
        assertEquals("payment_required", subscription[1]);
    }
}
