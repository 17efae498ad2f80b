/*
 * Signs in a user and opens the plans screen, choosing the Plus plan and confirming its dialog.
 * The plans screen must start the in-app web page for payment. The test builds that page itself
 * and simulates the load finishing, which ends the page. Its result goes back to the plans screen.
 * The test then checks that the app shows the error message for an unpaid change and that the
 * server still holds the free plan.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.webview.NoCookieCallbackWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PlanEndpoints;

/**
 * Plan change: a logged-in user picks the plan paid on the operator's payment page; the page
 * opens, returns to the app with its transaction, the server answers the payment was not made, and the
 * app says so; the user stays on the free plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PlanChangeTest {

    @Test
    public void anUnpaidPlanChangeLeavesTheFreePlan() throws Exception {
        SignedIn.mainScreen("paul", "secret", "Paul", true);
        Activity plans = SignedIn.open(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        // The choose button is looked up in the Plus label's parent, so it belongs to that plan's
        // row and not to another plan.
        View plus = Ui.await(() -> Ui.withText(plans.getWindow().getDecorView(), "Plus"));
        ((ViewGroup) plus.getParent()).findViewById(R.id.subscriptions_item_available_choose).performClick();
        // The latest dialog may be an earlier one or not yet showing; only a showing AlertDialog
        // ends the wait.
        AlertDialog subscribe = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity.IntentForResult toPay = Ui.await(() -> {
            // Started-for-result intents without PARAM_URL are popped and dropped until the
            // payment page's intent appears.
            ShadowActivity.IntentForResult started = shadowOf(plans).getNextStartedActivityForResult();
            return started != null && started.intent.hasExtra("PARAM_URL") ? started : null;
        });
        assertEquals(NoCookieCallbackWebView.class.getName(), toPay.intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the page is built from the captured
        // intent.
        Activity page = Robolectric.buildActivity(NoCookieCallbackWebView.class, toPay.intent).setup().get();
        WebView web = Ui.await(() -> find(page.getWindow().getDecorView()));
        // The shadow records URLs passed to the WebView without fetching them, so this waits until
        // the page has asked to load one.
        String url = Ui.await(() -> shadowOf(web).getLastLoadedUrl());
        System.out.println("payment page: " + url);
        assertTrue(url.contains("/aoc/pay?plan=plus"));
        // the operator's page has loaded, its address carrying the transaction
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Calling onPageFinished by hand stands for the page load completing; the page must finish
        // right away as a result.
        assertTrue(page.isFinishing());
        // The toast count is taken before the result is delivered, so only toasts shown afterwards
        // end the next wait.
        int toasts = ShadowToast.shownToastCount();
        // The page's own result code and intent go back to the plans screen as if the page had
        // returned.
        shadowOf(plans).receiveResult(toPay.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        String shown = Ui.await(() -> ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : null);
        System.out.println("plan change: " + shown);
        assertEquals(plans.getString(R.string.user_message_for_error__AOC_1002__subscription_plan_update), shown);
        // Index 0 of the server's subscription record is the plan name, which must still read
        // free.
        assertEquals("free", PlanEndpoints.subscription("paul")[0]);
    }

    /**
     * Walks the view tree depth first and returns the first WebView found. The loop stops at once
     * for views that are not ViewGroups, and null comes back when none is found, so the caller's
     * wait tries again.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
