/*
 * Shows a promoted subscription plan and lets the user activate it or look at other options. While
 * resumed, the activity listens to PromotedPlanScreenController updates, skipping repeats and
 * switching to the main thread. It renders each update as a loading, no-connection, error or
 * content state. A content update fills the title, HTML description and feature list, and wires
 * the activate button to either the startup flow, when upgrades are enabled, or plan selection
 * through a ChooseSubscriptionScreenController. That controller also receives this activity's
 * results, and pausing disposes the update subscription.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.PromotedPlanScreenUpdate;
import com.gallavio.client.controller.PromotedPlanScreenController;
import com.gallavio.client.controller.SubscriptionFeatures;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.RxUtils;

import app.display.SubscriptionScreen;

import app.account.SubscriptionHandler;
import app.account.SubscriptionState;

import java.util.List;
import java.util.Vector;

import kotlin.Unit;

import app.factory.ServiceProvider;
import app.factory.TextLinkUtils;
import app.view.clicks.ViewClicksKt;
import analytics.AnalyticsManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import java.util.Optional;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Acts as the SubscriptionScreen handed to the subscription controller: it exposes itself as the
 * UI screen and closes by finishing.
 */
public class AndroidPromotedPlanScreen extends ScreenBasicFragmentActivity implements SubscriptionScreen {

    /**
     * Source of screen updates; created once in onCreate and subscribed to in each onResume.
     */
    private PromotedPlanScreenController viewModel;

    private ListView featureList;

    /**
     * Null until the first content update and recreated by each one; it is the target for
     * forwarded activity results.
     */
    private ChooseSubscriptionScreenController subscriptionScreenController;

    /**
     * Live only between onResume and onPause.
     */
    private Disposable screenUpdatesSubscription;

    /**
     * Binds the features of one update to rows with a title, subtitle and icon.
     */
    private static class PromotedFeatureAdapter extends BaseAdapter {

        private final List<PromotedPlanScreenUpdate.VisibleFeature> features;

        public PromotedFeatureAdapter(List<PromotedPlanScreenUpdate.VisibleFeature> features) {
            this.features = features;
        }

        /**
         * Maps each icon value to a fixed image resource id; any value not listed gets the default
         * id.
         */
        private int getIconResource(PromotedPlanScreenUpdate.VisibleFeature.Icon icon) {
            switch(icon) {
                case ANTIVIRUS: return 2131232728;
                case SCANNER: return 2131232736;
                case TAGGING: return 2131232740;
                case EDIT_PICTURES: return 2131232731;
                case FACES: return 2131232732;
                case COLLAGE: return 2131232729;
                case MONTAGES: return 2131232734;
                case DESKTOP: return 2131232730;
                case TRANSCODING: return 2131232741;
                case BACKUP: return 2131232738;
                case SECURELINK: return 2131232737;
                case LIMITED_STORAGE: return 2131232739;
                case UNLIMITED_STORAGE: return 2131232742;
                case VERSIONING: return 2131232743;
                case VIEWANDEDIT: return 2131232744;
                default: return 2131232735;
            }
        }

        @Override
        public PromotedPlanScreenUpdate.VisibleFeature getItem(int position) {
            return features.get(position);
        }

        @Override
        public int getCount() {
            return features.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the feature's hashCode, so equal features yield equal ids.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // Recycled rows are reused; only a fresh row is inflated, without attaching it to the
            // parent.
            if (null == result) {
                result = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_feature_description, parent, false);
            }

            TextView subtitleView = result.findViewById(R.id.feature_description_subtitle);
            PromotedPlanScreenUpdate.VisibleFeature feature = getItem(position);
            subtitleView.setText(feature.getSubtitle());

            ((TextView) result.findViewById(R.id.feature_description_title)).setText(feature.getTitle());
            ((ImageView) result.findViewById(R.id.feature_description_image)).setImageResource(getIconResource(feature.getIcon()));

            return result;
        }
    }

    /**
     * Each set...Visible helper toggles one view between VISIBLE and GONE, so hidden panels take
     * no layout space.
     */
    private void setErrorVisible(boolean isVisible) {
        findViewById(R.id.promoted_plan_error).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setLoadingVisible(boolean isVisible) {
        findViewById(R.id.promoted_plan_loading).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setNoConnectionVisible(boolean isVisible) {
        findViewById(R.id.promoted_plan_no_connection).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setOtherSolutionsVisible(boolean isVisible) {
        findViewById(R.id.btn_promoted_plan_other_solutions).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setContainerVisible(boolean isVisible) {
        findViewById(R.id.promoted_plan_container).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showUpdate(PromotedPlanScreenUpdate update) {
        TextLinkUtils.setHtmlText((TextView)findViewById(R.id.txt_promoted_plan_description), update.getDescription());

        Button activateButton = findViewById(R.id.btn_promoted_plan_activate);

        ((TextView)findViewById(R.id.txt_promoted_plan_upgrade_title)).setText(update.getTitle());

        /* Initialize purchase-handling context */
        Controller controller = Controller.getInstance();
        // A new purchase controller is built per content update, bound to this screen with the
        // "updatePlan" argument. onActivityResult therefore forwards to the one for the latest
        // plan.
        subscriptionScreenController = new ChooseSubscriptionScreenController(
                controller,
                this,
                "updatePlan",
                new SubscriptionHandler(controller.getConfiguration()),
                ServiceProvider.createSessionProvider(this),
                ServiceProvider.createTermsRepository(getApplicationContext()),
                ServiceProvider.createTaggingClientFactory(this),
                ServiceProvider.createTokenManager()
        );

        // On activate, the click is tracked first. Setups with upgrades enabled go through the
        // startup controller, others select this update's plan, and errors are logged.
        ViewClicksKt.clicks(activateButton).subscribe((Unit u) -> {
            SubscriptionFeatures subscriptionFeatures = ServiceProvider.createPhotoSyncController();

            AnalyticsManager.monitor.trackEvent(Event.ACTIVATE_PROMOTED_SCREEN);

            if(subscriptionFeatures.isUpgradeEnabled()) {
                ServiceProvider.createStartupController(Optional.of(this)).onStart();
            }
            else {
                subscriptionScreenController.selectPlan(update.getPlan());
            }
        }, RxUtils.logError);

        // The feature list gets a fresh adapter for this update.
        featureList.setAdapter(new PromotedFeatureAdapter(update.getFeatures()));
    }

    /**
     * All four panels are hidden first, so exactly one state is visible afterwards. Example: a
     * LOADING update shows only the loading panel and leaves the content untouched. Any status
     * other than the three listed renders content.
     */
    private void renderUpdate(PromotedPlanScreenUpdate update) {
        setContainerVisible(false);
        setNoConnectionVisible(false);
        setLoadingVisible(false);
        setErrorVisible(false);

        switch(update.getStatus()) {
            case LOADING: setLoadingVisible(true); break;
            case NO_CONNECTION: setNoConnectionVisible(true); break;
            case ERROR: setErrorVisible(true); break;
            default:
                // The other-solutions button shows only for promoted updates.
                setOtherSolutionsVisible(update.isPromoted());
                showUpdate(update);
                setContainerVisible(true);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once a content update has created the purchase controller.
        super.onActivityResult(requestCode, resultCode, data);
        // The plan update waits for its confirmation or payment screen's result.
        if (subscriptionScreenController != null) {
            subscriptionScreenController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Plan lists are not shown on this screen, so this SubscriptionScreen callback ignores them.
     */
    @Override
    public void setSubscriptions(Vector<Plan> productsList, SubscriptionState state, boolean failedLoadingProducts) {
        /* Nothing to do */
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PROMOTED_PLAN_SCREEN_ID;
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_promoted_plan);

        viewModel = new PromotedPlanScreenController();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        featureList = findViewById(R.id.list_promoted_plan_features);

        // Other solutions always starts the startup flow with this activity.
        ViewClicksKt.clicks(findViewById(R.id.btn_promoted_plan_other_solutions))
                .subscribe(this::onOtherSolutionsClicked, RxUtils.logError);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // distinctUntilChanged drops updates equal to the previous one, so identical states are
        // not rendered again. Rendering runs on the main thread because it touches views.
        screenUpdatesSubscription = viewModel.screenUpdates().distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderUpdate, RxUtils.logError);
    }

    @Override
    protected void onPause() {
        // Disposing and clearing the subscription stops rendering while paused; a repeated pause
        // finds null and does nothing.
        if (screenUpdatesSubscription != null) {
            screenUpdatesSubscription.dispose();
            screenUpdatesSubscription = null;
        }
        super.onPause();
    }

    private void onOtherSolutionsClicked(Unit u) throws Throwable {
        ServiceProvider.createStartupController(Optional.of(this)).onStart();
    }

}
