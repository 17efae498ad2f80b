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
import com.gallavio.client.controller.Controller;
import com.gallavio.subscription.model.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Plans: a logged-in user opens the plans, sees the server's plans and picks the premium one; the app
 * asks for the confirmation of that plan (PlanUpdateConfirmationTest goes on from there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ChooseSubscriptionTest {

    @Test
    public void theUserChoosesThePremiumPlan() throws Exception {
        SignedIn.mainScreen("dave", "secret", "Dave", true);
        Activity plans = SignedIn.open(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        assertEquals(AndroidChooseSubscriptionScreen.class, plans.getClass());
        ShadowActivity.IntentForResult toConfirm = choosePremium(plans);
        assertEquals("premium", ((Plan) toConfirm.intent.getSerializableExtra("EXTRA_PLAN")).getName());
    }

    /** On the plans screen the user picks the server's "Premium" plan and says yes; returns the confirmation that the app asks for. */
    static ShadowActivity.IntentForResult choosePremium(Activity plans) throws Exception {
        View premium = Ui.await(() -> Ui.withText(plans.getWindow().getDecorView(), "Premium"));
        System.out.println("plans: " + StartRunner.visibleTexts(plans));
        StartRunner.savePng(plans, new File("target/plans.png"));
        ((ViewGroup) premium.getParent()).findViewById(R.id.subscriptions_item_available_choose).performClick();

        AlertDialog subscribe = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Ui.await(() -> {
            ShadowActivity.IntentForResult started = shadowOf(plans).getNextStartedActivityForResult();
            return started != null && started.intent.hasExtra("EXTRA_PLAN") ? started : null;
        });
    }
}
