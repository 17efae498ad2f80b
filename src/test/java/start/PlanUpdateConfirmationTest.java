/*
 * Picks Premium on the plans screen through a shared helper and builds the confirmation activity
 * from the resulting intent. The test checks the price and pay button texts and taps pay. The
 * confirmation's result code is handed back to the plans screen. The test then expects a
 * plan-changing toast, a server status of payment_required, and a closed plans screen. Finally it
 * expects the account settings screen to be started with tab 1.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.SubscriptionPlanUpdateConfirmationActivity;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.PlanEndpoints;

/**
 * Plan update confirmation: the confirmation screen shows the picked plan and its price; once the
 * user confirms, the server takes the change as waiting for payment, the app says the plan is changing,
 * closes the plans and opens the account's storage settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PlanUpdateConfirmationTest {

    @Test
    public void theConfirmedChangeWaitsForPayment() throws Exception {
        SignedIn.mainScreen("uma", "secret", "Uma", true);
        Activity plans = SignedIn.open(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        ShadowActivity.IntentForResult toConfirm = ChooseSubscriptionTest.choosePremium(plans);

        Activity confirm = Robolectric.buildActivity(SubscriptionPlanUpdateConfirmationActivity.class,
                toConfirm.intent).setup().get();
        System.out.println("confirm: " + StartRunner.visibleTexts(confirm));
        assertEquals("2.99 EUR a month",
                ((TextView) confirm.findViewById(R.id.activity_confirmation_card_price)).getText().toString());
        TextView pay = confirm.findViewById(R.id.activity_confirmation_primary_button);
        assertEquals("Pay 2.99 EUR", pay.getText().toString());
        pay.performClick();
        assertTrue(confirm.isFinishing());
        int toasts = ShadowToast.shownToastCount();
        // Only the result code is passed back, with no data intent, so the plans screen must act
        // on the code alone.
        shadowOf(plans).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), null);

        String shown = Ui.await(() -> ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null);
        System.out.println("plan update: " + shown);
        assertEquals("Your plan is changing to Premium.", shown);
        // Index 1 of the server's subscription record holds its status; index 0 holds the plan
        // name.
        assertEquals("payment_required", PlanEndpoints.subscription("uma")[1]);
        assertTrue(plans.isFinishing());
        Intent next = Ui.await(() -> {
            // The application's queue is watched, and any started activity other than the account
            // settings screen is popped and skipped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && AndroidAccountSettingsScreen.class.getName().equals(
                    started.getComponent().getClassName()) ? started : null;
        });
        // The default of -1 makes a missing TABID extra fail the check instead of reading as tab
        // 0.
        assertEquals(1, next.getIntExtra("TABID", -1));
    }
}
