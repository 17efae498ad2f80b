package com.gallavio.client.controller;

import androidx.annotation.NonNull;

import app.sysinfo2.SystemInformationRepository;
import java.util.Optional;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.PlansRepository2;
import com.gallavio.subscription.model.Plan;
import com.gallavio.systeminformation.model.SystemInformation;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Decides which subscription and plan change features are available, based on the configuration, the
 * customization and the current plan and system information.
 */
public class PlanUpgradePolicy implements SubscriptionFeatures {

    protected Configuration configuration;

    protected Customization customization;

    protected SystemInformationRepository subscriptionInfo;

    protected PlansRepository2 planStore;

    protected ShareAppFeature upgradeStore;

    public PlanUpgradePolicy(Configuration configuration,
                             Customization customization,
                             SystemInformationRepository subscriptionInfo,
                             PlansRepository2 planStore,
                             ShareAppFeature upgradeStore) {
        this.configuration = configuration;
        this.customization = customization;
        this.subscriptionInfo = subscriptionInfo;
        this.planStore = planStore;
        this.upgradeStore = upgradeStore;
    }

    /**
     * Builds a policy from the dependencies held by the Controller singleton.
     */
    public static PlanUpgradePolicy create() {
        return new PlanUpgradePolicy(
                Controller.getInstance().getConfiguration(),
                Controller.getInstance().getCustomization(),
                Controller.getInstance().getAccountInfo(),
                PlansRepository.create(),
                Controller.getInstance().getMessageFactory()
        );
    }

    /**
     * Tells whether given plan can be changed to. Always allows a plan change if the private cloud plan change
     * is enabled.
     *
     * @param  plan to arrive at.
     *
     * @return {@code true} if changing for given plan is possible.
     */
    private boolean isPlanAllowed(Plan plan) {
        // With private cloud plan change enabled any plan is allowed, the current one included.
        if (isPrivateCloudPlanChangeEnabled()) {
            return true;
        }
        // Otherwise the current plan cannot be a change target.
        return !plan.isCurrentPlan();
    }

    /**
     * Tells whether the system information disables upgrades for the current plan.
     */
    private boolean isUpgradeDisabled() {
        Optional<Plan> plan = planStore.findCurrentPlan();
        Optional<SystemInformation> subInfo = subscriptionInfo.findCached();
        // Reads only cached system information. If either the current plan or the cache is absent,
        // upgrades count as not disabled.
        if (plan.isPresent() && subInfo.isPresent()) {
            return subInfo.get().getDisabledUpgradePlans().contains(plan.get().getName());
        } else {
            return false;
        }
    }

    @Override
    public boolean isPlanChangeEnabled() {
        // Private cloud is excluded here; that case is covered by
        // isPrivateCloudPlanChangeEnabled().
        return customization.isPlanUpgradeEnabled() && !customization.isPrivateCloud() && configuration.isSubscriptionsEnabled();
    }

    @Override
    public boolean isShareAppEnabled() {
        return upgradeStore.isShareAppVisible() && configuration.isSubscriptionsEnabled();
    }

    @Override
    public boolean isDefaultPlanAllowed() {
        Optional<Plan> optionalPlan = planStore.findDefaultPlan();
        if (optionalPlan.isPresent()) {
            return isPlanAllowed(optionalPlan.get());
        }
        // Without a default plan nothing is allowed.
        return false;
    }

    /**
     * Emits the current plan updates that can be changed to.
     */
    @NonNull
    @Override
    public Maybe<Plan> getPlanUpdates() {
        // Each current plan update is checked with isPlanAllowed().
        return planStore.observeCurrentPlan()
                .filter(this::isPlanAllowed);
    }

    @Override
    public boolean isUpgradeEnabled() {
        // Upgrade is offered only when neither share app nor plan selection is available, and
        // never on private cloud.
        return configuration.isSubscriptionsEnabled() && !isShareAppEnabled() && !isPlanSelectionEnabled() && customization.isUpgradeVisible() && !customization.isPrivateCloud();
    }

    @Override
    public boolean isPrivateCloudPlanChangeEnabled() {
        // On private cloud, an enforced upgrade enables plan change even when subscriptions are
        // disabled.
        return customization.isPrivateCloud() && (customization.isUpgradeEnforced() || configuration.isSubscriptionsEnabled());
    }

    @Override
    public boolean isPlanSelectionEnabled() {
        // Blocked when the cached system information lists the current plan among the disabled
        // upgrade plans.
        return (isPlanChangeEnabled() || isPrivateCloudPlanChangeEnabled()) && !isUpgradeDisabled();
    }
}
