/*
 * Shows a single subscription plan offer and lets the user buy it. onCreate fills the header,
 * obtains a PlanViewModel and renders each state the view model emits through onStateChanged.
 * Purchase-button clicks go through a confirmation dialog, and confirming pushes a PlanAction into
 * actionSubject, which the view model receives through bindActions. onStateChanged switches the
 * layout between a spinner, the loaded plan and an error message; a completed purchase instead
 * launches the startup flow and closes this screen. Both Rx subscriptions are kept so onDestroy
 * can dispose them.
 */
package com.gallavio.ui.purchaseuponsignup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.common.BasicFragmentActivity;

import app.factory.ServiceProvider;
import app.factory.TextLinkUtils;
import app.localization.MessageResolver;
import app.navigation.ViewModelFactory;
import app.view.clicks.ViewClicksKt;

import subscription.PlanAction;
import subscription.PlanState;
import subscription.PlanViewModel;

import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.Unit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PurchaseSinglePlan extends BasicFragmentActivity {

    private PlanViewModel viewModel;

    /**
     * Carries user actions to the view model. A PublishSubject delivers an item only to observers
     * subscribed when onNext runs, so it must be handed over through bindActions before any
     * confirmation can reach the view model.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<PlanAction> actionSubject =
            io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * Both subscriptions are held so onDestroy can dispose them and stop callbacks into a
     * destroyed activity.
     */
    private Disposable stateSubscription;
    private Disposable buttonSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_single_plan);
        bindHeaderText();
        setHeaderImage();
        viewModel = ViewModelProviders.of(this, ViewModelFactory.getInstance()).get(PlanViewModel.class);
        // States are moved to the main thread because onStateChanged changes views.
        stateSubscription = viewModel
                .getStateStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStateChanged);

        // A click never buys directly; it only opens the confirmation dialog.
        buttonSubscription = ViewClicksKt.clicks(findViewById(R.id.btn_purchase_single_plan))
                .subscribe(this::onPurchaseClicked);
        viewModel.bindActions(actionSubject);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stateSubscription.dispose();
        buttonSubscription.dispose();
    }

    private void bindHeaderText() {
        final TextView textView = (TextView)findViewById(R.id.laycalltoaction_header_text);
        MessageResolver strings = Controller.getInstance().getStorage();
        // The localized header holds a ${SERVICE_NAME} placeholder that is replaced by the
        // localized service name, e.g. a template "Subscribe to ${SERVICE_NAME}" with service_name
        // "X" becomes "Subscribe to X".
        textView.setText(
                strings.getString("purchase_single_plan_subscription").replace(
                        "${SERVICE_NAME}", strings.getString("service_name")));
    }

    private void setHeaderImage() {
        ((ImageView)findViewById(R.id.laycalltoaction_primary_image)).setImageResource(
                2131232624);
    }

    private void onPurchaseClicked (Unit unit) throws Throwable {
        showConfirmationDialog();
    }

    private void showConfirmationDialog() {
        MessageResolver strings = ServiceProvider.getSettings();
        final String title =
                strings.getString("purchase_single_plan_confirmation_title");
        final String text = strings.getString("purchase_single_plan_confirmation_message")
                .replace("${SERVICE_NAME}", strings.getString("service_name"));
        final String okTitle = strings.getString("purchase_single_plan_confirmation_ok");
        final String cancelTitle = strings.getString("purchase_single_plan_confirmation_cancel");

        // Only the OK button has a callback; cancel passes null, so dismissing the dialog sends no
        // action.
        ServiceProvider.getNetworkStack()
                .showConfirmDialog(this, title, text, okTitle,
                        () -> this.onPurchaseConfirmed(), cancelTitle, null);
    }

    private void onPurchaseConfirmed() {
        // This is the only place in the screen that emits a PlanAction.
        actionSubject.onNext(PlanAction.create());
    }

    private void onStateChanged(final PlanState state) {
        final View purchaseServiceProgressView = findViewById(R.id.progress_purchase_single_plan);
        final View purchaseMessageView = findViewById(R.id.txt_purchase_single_plan_error);
        // Loading and idle are matched by equality with the factory values, the other states by
        // type. Both of these show only the spinner, hiding the button, the description and the
        // error text.
        if (state.equals(PlanState.loading()) || state.equals(PlanState.idle())) {
            setButtonsVisibility(View.GONE);
            purchaseMessageView.setVisibility(View.GONE);
            purchaseServiceProgressView.setVisibility(View.VISIBLE);
        } else if (state instanceof PlanState.Ready) {
            purchaseMessageView.setVisibility(View.GONE);
            final PlanState.Ready readyState = (PlanState.Ready) state;
            final TextView description =
                    (TextView)findViewById(R.id.laycalltoaction_secondary_text);
            setButtonsVisibility(View.VISIBLE);
            purchaseServiceProgressView.setVisibility (View.GONE);
            // The plan description is rendered as HTML into the secondary text view that
            // setButtonsVisibility has just made visible.
            TextLinkUtils.setHtmlText(description, readyState.getPlanDescription());
        } else if (state instanceof PlanState.Error) {
            setButtonsVisibility(View.GONE);
            purchaseServiceProgressView.setVisibility (View.GONE);
            purchaseMessageView.setVisibility(View.VISIBLE);
        } else if (state instanceof PlanState.Purchase) {
            // After a purchase the startup flow is started with false as its first argument and
            // this screen is finished, so it is removed from the back stack. A state matching none
            // of these branches changes nothing.
            Toast.makeText(this, this.getResources().getText(
                    R.string.purchase_single_plan_successful), Toast.LENGTH_SHORT).show();
            Intent startUpFlowIntent =
                    ServiceProvider.createStartupFlow(false, this.getApplicationContext())
                            .apply(this);
            ServiceProvider.createActivityTracker().start(this, startUpFlowIntent);
            finish();
        }
    }

    /**
     * The plan description and the purchase button always share one visibility.
     */
    private void setButtonsVisibility(final int value) {
        findViewById(R.id.laycalltoaction_secondary_text).setVisibility(
                value);
        findViewById(R.id.btn_purchase_single_plan).setVisibility(value);
    }

    /**
     * Returns a builder for an intent that opens this activity.
     */
    public static PurchaseSinglePlan.IntentBuilder getIntentBuilder() {
        return PurchaseSinglePlan.IntentBuilder.of(PurchaseSinglePlan.class);
    }

    public static class IntentBuilder extends app.navigation.IntentBuilder {
        protected IntentBuilder(Class activityClass) {
            super(activityClass);
        }

        public static PurchaseSinglePlan.IntentBuilder of(Class activityClass) {
            return new PurchaseSinglePlan.IntentBuilder(activityClass);
        }
    }
}
