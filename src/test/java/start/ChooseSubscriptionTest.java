package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.android.activities.SubscriptionPlanUpdateConfirmationActivity;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.PlanEndpoints;

/**
 * Issue 5, plans: a logged-in user opens the plans, sees the server's plans, picks the premium one and
 * confirms it; with no payment made the server holds it as "payment_required".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ChooseSubscriptionTest {

    @Test
    public void theUserChoosesThePremiumPlan() throws Exception {
        SignedIn.mainScreen("dave", "secret", "Dave", true);
        Activity plans = SignedIn.open(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        assertEquals(AndroidChooseSubscriptionScreen.class, plans.getClass());
        View premium = Ui.await(() -> Ui.withText(plans.getWindow().getDecorView(), "Premium"));
        System.out.println("plans: " + StartRunner.visibleTexts(plans));
        StartRunner.savePng(plans, new File("target/plans.png"));
        ((ViewGroup) premium.getParent()).findViewById(R.id.subscriptions_item_available_choose).performClick();

        AlertDialog subscribe = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult toConfirm = Ui.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(plans).getNextStartedActivityForResult();
            return started != null && started.intent.hasExtra("EXTRA_PLAN") ? started : null;
        });
        Activity confirm = Robolectric.buildActivity(SubscriptionPlanUpdateConfirmationActivity.class,
                toConfirm.intent).setup().get();
        System.out.println("confirm: " + StartRunner.visibleTexts(confirm));
        confirm.findViewById(R.id.activity_confirmation_primary_button).performClick();
        shadowOf(plans).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), null);

        String[] subscription = Ui.await(() -> "premium".equals(PlanEndpoints.subscription("dave")[0])
                ? PlanEndpoints.subscription("dave") : null);
        assertEquals("payment_required", subscription[1]);
    }
}
