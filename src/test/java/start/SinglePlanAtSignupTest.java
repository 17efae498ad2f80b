package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.ui.purchaseuponsignup.PurchaseSinglePlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PlanEndpoints;
import server.ProductServer;

/**
 * A new user without any subscription (the server answers SUB-1002) logs in and accepts the terms; the startup flow
 * offers the one plan to buy. The user buys it, the operator's billing leaves it unpaid, the app says how the
 * purchase ended and goes on into the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SinglePlanAtSignupTest {

    @Test
    public void theOnePlanIsOfferedBoughtUnpaidAndTheUserGoesOn() throws Exception {
        ProductServer.start().addAccount("sina", "secret");
        PlanEndpoints.withoutSubscription("sina");
        // the login leads to the terms (the user has not accepted them yet; TermsTest)
        SignedIn.logIn("sina", "secret");
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class).setup().get();
        ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();

        Intent toOffer = Ui.await(() -> shadowOf(terms.getApplication()).getNextStartedActivity());
        assertEquals(PurchaseSinglePlan.class.getName(), toOffer.getComponent().getClassName());
        Activity offer = Robolectric.buildActivity(PurchaseSinglePlan.class, toOffer).setup().get();
        TextView plan = (TextView) offer.findViewById(R.id.laycalltoaction_secondary_text);
        String shown = Ui.await(() -> plan.isShown() && plan.getText().length() > 0 ? plan.getText().toString() : null);
        System.out.println("plan offered: " + shown);
        assertTrue(shown, shown.contains("50 GB of storage") && shown.contains("1.99"));

        offer.findViewById(R.id.btn_purchase_single_plan).performClick();
        AlertDialog confirm = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the app counts the saved plan as bought, though the operator's billing left it unpaid
        String said = Ui.await(() -> ShadowToast.getTextOfLatestToast());
        System.out.println("purchase: " + said);
        assertEquals(offer.getString(R.string.purchase_single_plan_successful), said);
        assertEquals("plus", PlanEndpoints.subscription("sina")[0]);
        assertEquals("payment_required", PlanEndpoints.subscription("sina")[1]);
        Intent into = Ui.await(() -> shadowOf(offer.getApplication()).getNextStartedActivity());
        System.out.println("after the offer: " + into.getComponent().getClassName());
        assertEquals(AndroidMainScreen.class.getName(), into.getComponent().getClassName());
        assertTrue(offer.isFinishing());
    }
}
