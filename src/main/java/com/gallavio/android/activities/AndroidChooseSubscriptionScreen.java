/*
 * Shows the subscription plans and the user's current plan, and sends the user's choices back to a
 * ChooseSubscriptionScreenController. onCreate reads the localization, the intent action and a
 * pre-inflated current-plan view, builds the controller and asks it to load subscriptions.
 * setSubscriptions then posts showSubscriptions to the UI thread. showSubscriptions fills the
 * current-plan header and the renewal link, and sets an adapter that lists the available plans.
 * Clicks become either numeric action codes or plan objects passed to the controller, so every
 * handler depends on onCreate having run first.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PlanUpgradePolicy;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.DateUtil;

import app.display.SubscriptionScreen;

import app.account.SubscriptionHandler;
import app.account.SubscriptionState;

import java.util.Calendar;
import java.util.Vector;

import app.localization.MessageResolver;

import app.factory.TextLinkUtils;
import app.factory.ServiceProvider;

/**
 * The implementation of the activity to display the plans.
 */
public class AndroidChooseSubscriptionScreen extends ScreenBasicFragmentActivity
implements SubscriptionScreen {

    /**
     * Created in onCreate. The click handlers and the adapter all forward to it.
     */
    private ChooseSubscriptionScreenController controller;
    private MessageResolver                    strings;
    /**
     * Inflated once in onCreate with no parent. It is attached as the list header only when
     * showSubscriptions finds a current plan.
     */
    private View                               currentPlanView;
    /**
     * Intent action read in onCreate. "paymentRequired" reveals the payment banner and "postTAndC"
     * reveals the continue button; the value is also passed to the controller.
     */
    private String                             action;


    /**
     * Dispatches action code 4 with no plan. The button is only visible when the action is
     * "postTAndC".
     */
    private void onContinueClicked(View view) {
        controller.dispatchActionWithoutPlan(4);
    }

    /**
     * Resubscribes to the plan held by the state captured when the listener was attached, not to a
     * newly loaded state.
     */
    private void onResubscribeClicked(SubscriptionState subscriptionState, View v) {
        controller.checkAndSubscribe(subscriptionState.getSubscriptionPlan());
    }

    /**
     * Picks code 6 for an "active" status and 7 for any other status. The same status test chooses
     * the link label in showSubscriptions.
     */
    private void onRenewClicked(SubscriptionState subscriptionState, View v) {
        int action;
        if (subscriptionState.getStatus().equals("active")) {
            action = 6;
        } else {
            action = 7;
        }
        controller.dispatchActionWithoutPlan(action);
    }

    /**
     * Runs on the UI thread and reads fields set in onCreate. It builds the banner, the optional
     * current-plan header and the plan list, then swaps the progress view for the content.
     */
    private void showSubscriptions(SubscriptionState subscriptionState, boolean showMoreOpt, Vector subscriptionPlans) {

        TextView paymentRequired = findViewById(R.id.choosesubscription_paymentRequired);
        // The banner becomes visible only for the "paymentRequired" action. Later, when a current
        // plan exists, its text is replaced with the controller-formatted version, whether or not
        // it is visible.
        if (action != null) {
            if (action.equals("paymentRequired")) {
                paymentRequired.setText(strings.getString("choosesubscription_lblPaymentRequired"));
                paymentRequired.setVisibility(View.VISIBLE);
            }
        }

        ListView listView = findViewById(R.id.subscriptions_list);

        // A null state, or a state without a plan, skips the header entirely, but the plan list is
        // still shown.
        if (subscriptionState != null) {
            Plan plan = subscriptionState.getSubscriptionPlan();
            if (plan != null) {
                // The current plan is handed to the controller before the banner text is formatted
                // with it.
                controller.setCurrentPlan(plan);
                // Payment required text formatted with the current plan
                paymentRequired.setText(controller.formatWithCurrentPlan(
                        strings.getString("choosesubscription_lblPaymentRequired")));
                TextView lblcurrentLabel = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentLabel);
                TextView lblcurrentplantitle = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_title);
                TextView lblcurrentplandesc = currentPlanView.findViewById(R.id.choosesubscription_lblcurrentplan_description);
                lblcurrentLabel.setText(strings
                        .getString("choosesubscription_lblCurrentLabel"));
                lblcurrentplantitle.setText(subscriptionState.getSubscriptionPlan().getDisplayname());
                TextLinkUtils.setHtmlText(lblcurrentplandesc, subscriptionState.getSubscriptionPlan().getDescription());
                String nextRenewal = subscriptionState.getNextRenewal();
                // The expiration row appears only when a renewal date exists and the plan period
                // is not "forever"; otherwise the whole expiration layout is hidden.
                if ((nextRenewal != null) && !subscriptionState.getSubscriptionPlan().getPeriod().equals("forever")) {
                    TextView resubscribe = currentPlanView.findViewById(R.id.choosesubscription_lblUnsubscribe);
                    Calendar cal = DateUtil.parseDate(nextRenewal);
                    // The parsed date becomes epoch milliseconds, and that number is formatted for
                    // display.
                    String expiration = strings.formatNumber(cal.getTime().getTime());
                    TextView lblexpiration = currentPlanView.findViewById(R.id.choosesubscription_lblexpiration);
                    lblexpiration.setText(expiration);
                    TextView lblexpirationText = currentPlanView.findViewById(R.id.choosesubscription_lblexpirationText);
                    PlanUpgradePolicy upgradePolicy = PlanUpgradePolicy.create();
                    SpannableString spanRenewLabel;
                    // With plan selection disabled, the date stays visible but no renew or
                    // resubscribe link is offered.
                    if (upgradePolicy.isPlanSelectionEnabled()) {
                        // With showMoreOpt, the plan is labelled expired. A default plan gets no
                        // link; any other plan gets a resubscribe link whose text depends on
                        // auto-renew.
                        if (showMoreOpt) {
                            lblexpirationText.setText(strings
                                    .getString("choosesubscription_lblExpired"));
                            if(subscriptionState.isDefaultPlan()){
                                resubscribe.setVisibility(View.GONE);
                            }
                            else {
                                String  strRenewText;
                                if (subscriptionState.isAutoRenew()) {
                                    strRenewText = strings
                                            .getString("choosesubscription_lblEnable_renewal");
                                } else {
                                    strRenewText = strings
                                            .getString("choosesubscription_lblRenew");
                                }
                                spanRenewLabel = new SpannableString(strRenewText);
                                // Underlines the whole label so it reads as a link; flags 0 sets
                                // no span flags.
                                spanRenewLabel.setSpan(new UnderlineSpan(), 0, spanRenewLabel.length(), 0);
                                resubscribe.setText(spanRenewLabel);
                                resubscribe.setOnClickListener(v -> onResubscribeClicked(subscriptionState, v));
                                resubscribe.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Without showMoreOpt, auto-renewing plans get a link that goes
                            // through onRenewClicked. Example: status "payment_required" with
                            // auto-renew on shows the enable-renewal label, hides the date, and
                            // the click dispatches code 7.
                            if (subscriptionState.isAutoRenew()) {
                                String strRenewText = strings.getString("choosesubscription_lblCancel_renewal");
                                if (!subscriptionState.getStatus().equals("active")) {
                                    lblexpirationText.setText(strings.getString("choosesubscription_lblExpiration"));
                                    strRenewText = strings.getString("choosesubscription_lblEnable_renewal");
                                }
                                // Hide expiration date for 'payment_required' status
                                if ("payment_required".equals(subscriptionState.getStatus())) {
                                    View expirationDate = currentPlanView.findViewById(R.id.choosesubscription_lblexpiration);
                                    expirationDate.setVisibility(View.GONE);
                                    View expirationText = currentPlanView.findViewById(R.id.choosesubscription_lblexpirationText);
                                    expirationText.setVisibility(View.GONE);
                                }
                                spanRenewLabel = new SpannableString(strRenewText);
                                spanRenewLabel.setSpan(new UnderlineSpan(), 0, spanRenewLabel.length(), 0);
                                resubscribe.setText(spanRenewLabel);
                                resubscribe.setOnClickListener(v -> onRenewClicked(subscriptionState, v));
                                resubscribe.setVisibility(View.VISIBLE);
                            } else {
                                lblexpirationText.setText(strings.getString("choosesubscription_lblExpiration"));
                                resubscribe.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        resubscribe.setVisibility(View.GONE);
                    }
                } else {
                    View viewexpiration = currentPlanView.findViewById(R.id.choosesubscription_layexpiration);
                    viewexpiration.setVisibility(View.GONE);
                }
                // The header is added before setAdapter is called on the list below.
                listView.addHeaderView(currentPlanView);
            }
        }
        // A new adapter is built on each call and keeps a reference to the given vector.
        listView.setAdapter(new SubscriptionsAdapter(subscriptionPlans, controller));

        // Hiding progress and showing the container happen only after the list has its adapter.
        View progress = findViewById(R.id.choosesubscription_layprogress);
        progress.setVisibility(View.GONE);

        View subcontainer = findViewById(R.id.choosesubscription_laysubcontainer);
        subcontainer.setVisibility(View.VISIBLE);

        // A "plan" extra in the launching intent triggers action 1 for that plan name once the
        // list is shown.
        if (getIntent().getExtras() != null) {
            String planName = getIntent().getExtras().getString("plan");
            if(planName != null){
                controller.dispatchActionForPlanName(1, planName);
            }
        }
    }

    @Override
    public void close() {
        // Ends this activity when the controller asks the screen to close.
        finish();
    }
    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
    }
    @Override
    public Activity getUiScreen() {
        return this;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.getInstance();

        strings = appInitializer.getLocalization();
        action = getIntent().getAction();
        currentPlanView = getLayoutInflater().inflate(R.layout.subscription_item_current, null);
        setContentView(R.layout.actchoosesubscription);
        setTitle(strings.getString("choosesubscription_title"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Controller controller = appInitializer.getController();
        // Wraps the app-wide controller with this screen, the action and service objects created
        // by ServiceProvider.
        this.controller = new ChooseSubscriptionScreenController(controller, this, action, new SubscriptionHandler(controller.getConfiguration()), ServiceProvider
                .createSessionProvider(this), ServiceProvider.createTermsRepository(getApplicationContext()), ServiceProvider.createTaggingClientFactory(this), ServiceProvider.createTokenManager());
        
        this.controller.loadSubscriptions();

        Button continueButton = findViewById(R.id.choosesubscription_btncontinue);
        continueButton.setOnClickListener(this::onContinueClicked);
        // Calling equals on the literal makes a null action give GONE.
        continueButton.setVisibility("postTAndC".equals(action) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSubscriptions(final Vector<Plan> subscriptionPlans, final SubscriptionState subscriptionstate, boolean showMoreOpt) {
        runOnUiThread(() -> showSubscriptions(subscriptionstate, showMoreOpt, subscriptionPlans));
    }

    /**
     * One row per plan, with the list position as the item id. Rows are reused, and each Choose
     * button passes its plan to the controller.
     */
    protected static class SubscriptionsAdapter extends BaseAdapter {
        ChooseSubscriptionScreenController controller;
        Vector<Plan> plans;

        public SubscriptionsAdapter(Vector<Plan> plans, ChooseSubscriptionScreenController controller) {
            this.controller = controller;
            this.plans = plans;
        }

        private void bindItemView(View view, Plan plan) {
            TextView displayName = view.findViewById(R.id.subscriptions_item_available_display_name);
            TextView description = view.findViewById(R.id.subscriptions_item_available_description);
            Button choose = view.findViewById(R.id.subscriptions_item_available_choose);

            displayName.setText(plan.getDisplayname());
            TextLinkUtils.setHtmlText(description, plan.getDescription());
            // The listener is replaced on every bind, so a reused row selects the plan it
            // currently shows.
            choose.setOnClickListener(v -> onChooseClicked(plan, v));
        }

        private View createItemView(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View item = inflater.inflate(R.layout.subscription_item_available, parent, false);
            return item;
        }

        private void onChooseClicked(Plan plan, View view) {
            controller.selectPlan(plan);
        }


        @Override
        public Plan getItem(int position) { return plans.get(position); }
        @Override
        public int getCount() { return plans.size(); }
        @Override
        public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is supplied.
            if (view == null) {
                view = createItemView(parent);
            }
            bindItemView(view, getItem(position));
            return view;
        }
    }

}
