/*
 * Produces PromotedPlanScreenUpdate values for the promoted plan screen. With cloud features off
 * it emits only a no-connection update. Otherwise it emits a loading update, then at most one
 * update built from the plan given by PlanUpgradePolicy. That update holds the plan's storage
 * feature, then the user's described features, and whether a plan with a different name exists. An
 * error anywhere becomes a single error update. The policy and repositories are created on first
 * use and kept in fields; feature text comes from prefixed strings in the controller's storage.
 */
package com.gallavio.client.controller;

import androidx.annotation.NonNull;

import com.gallavio.dal.PlansRepository;
import com.gallavio.dal.PlansRepository2;
import com.gallavio.dal.userfeature.UserFeatureRepository;
import com.gallavio.features.model.Feature;
import com.gallavio.subscription.model.Plan;
import com.gallavio.util.ItemDescriptions;
import com.gallavio.util.Logger;

import app.feature.FeatureRepository;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import app.dialog.PlatformLocator;

import java.util.Optional;

/** Builds the updates shown on the promoted plan screen. */
public class PromotedPlanScreenController {
    /**
     * Filled by getUserFeatureRepository on first use; the other lazily built fields work the same
     * way.
     */
    private FeatureRepository userFeatureRepository;

    private PlanUpgradePolicy subscriptionManager;
    private PlansRepository2 planRepository;

    /**
     * Each status update is one instance per controller, reused for every emission.
     */
    PromotedPlanScreenUpdate noConnectionUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.NO_CONNECTION;
        }
    };

    PromotedPlanScreenUpdate loadingUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.LOADING;
        }
    };

    private final PromotedPlanScreenUpdate errorUpdate = new PromotedPlanScreenUpdate() {
        @Override
        public Status getStatus() {
            return Status.ERROR;
        }
    };

    private static String noConnectionLogMessage() {
        return "no network, returning no connection promoted plan screen status";
    }

    private static String titleFor(String feature) {
        return Controller.getInstance().getStorage()
                         .getPrefixedString("promoted_plan_feature_description_title", feature);
    }

    @NonNull
    private PlanUpgradePolicy getSubscriptionManager() {
        if (subscriptionManager == null) {
            subscriptionManager = PlanUpgradePolicy.create();
        }
        return subscriptionManager;
    }

    public Observable<PromotedPlanScreenUpdate> screenUpdates() {
        // The cloud check runs when screenUpdates is called, not when the result is subscribed.
        if (!PlatformLocator.getFeatures().isCloudEnabled()) {
            Logger.debugWith(
                    "PromotedPlanScreenController",
                    PromotedPlanScreenController::noConnectionLogMessage);
            return Observable.just(noConnectionUpdate);
        }
        // concat emits loading first. If getPlanUpdates completes empty, loading is the only item.
        // onErrorReturnItem replaces any error with errorUpdate and completes, and all the work is
        // subscribed on the io scheduler.
        return Observable.concat(Observable.just(loadingUpdate),
                                 planScreenUpdates().toObservable())
                         .onErrorReturnItem(errorUpdate)
                         .subscribeOn(Schedulers.io());
    }

    public Single<List<PromotedPlanScreenUpdate.VisibleFeature>> visibleFeaturesFor(Plan plan) {
        // startWith puts the plan's storage feature first; when that Maybe is empty the list holds
        // only user features. Example: an unlimited plan and user features scanner and an
        // undescribed one give [unlimited storage, scanner].
        return loadVisibleFeatures().startWith(visibleFeatureFor(plan).toObservable()).toList();
    }

    private boolean hasOtherPlans(Plan plan) {
        // Returns true at the first plan whose name differs from the current one. Returns false
        // when plan change is disabled, when no plans are found, or when every plan has the same
        // name. Example: current "Basic" with plans [Basic, Premium] gives true.
        if (!getSubscriptionManager().isPlanChangeEnabled()) {
            return false;
        }
        Optional<List<Plan>> maybePlans = getPlanRepository().findPlans();
        if (maybePlans.isPresent()) {
            List<Plan> plans = maybePlans.get();
            for (Plan otherPlan : plans) {
                if (!plan.getName().equals(otherPlan.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    private PlansRepository2 getPlanRepository() {
        if (planRepository == null) {
            planRepository = PlansRepository.create();
        }

        return planRepository;
    }

    private Maybe<PromotedPlanScreenUpdate> planScreenUpdates() {
        return getSubscriptionManager().getPlanUpdates().flatMap(this::updateForPlan);
    }

    private MaybeSource<PromotedPlanScreenUpdate> updateForPlan(Plan currentPlan) throws Throwable {
        // Waits for the whole feature list before building the single screen update.
        return visibleFeaturesFor(currentPlan).flatMapMaybe(
                visibleFeatures -> buildScreenUpdate(currentPlan, visibleFeatures));
    }

    private MaybeSource<PromotedPlanScreenUpdate> buildScreenUpdate(
            Plan currentPlan,
            List<PromotedPlanScreenUpdate.VisibleFeature> visibleFeatures) throws Throwable {
        // hasOtherPlans runs synchronously here, on the thread the stream was subscribed on.
        return Maybe.just(new PromotedPlanScreenUpdate(currentPlan,
                                                       visibleFeatures,
                                                       hasOtherPlans(currentPlan)));
    }

    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> visibleFeatureFor(Plan plan) {
        String title;
        String caption;
        PromotedPlanScreenUpdate.VisibleFeature.Icon icon;

        if (plan.getNolimit()) {
            title = titleFor("unlimited_quota");
            caption = subtitleFor("unlimited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.UNLIMITED_STORAGE;
        } else {
            try {
                // The quota must parse as a long; it is formatted by ItemDescriptions.formatSize
                // into the ${QUOTA} placeholder. Any exception, such as a non-numeric or null
                // quota, drops the storage feature instead of failing the stream.
                title = titleFor("limited_quota").replace("${QUOTA}",
                                                          ItemDescriptions.formatSize(Long.parseLong(
                                                                  plan.getQuota())));
            } catch (Exception e) {
                return Maybe.empty();
            }
            caption = subtitleFor("limited_quota");
            icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.LIMITED_STORAGE;
        }

        return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(title, caption, icon));
    }

    private Observable<PromotedPlanScreenUpdate.VisibleFeature> loadVisibleFeatures() {
        // Only the first list emitted by the repository is used. Its features are flattened to
        // names, and names without a description are dropped by featureFor.
        return getUserFeatureRepository().getFeatures()
                                         .firstElement()
                                         .flatMapObservable(Observable::fromIterable)
                                         .map(Feature::getName)
                                         .flatMapMaybe(this::featureFor);
    }

    private FeatureRepository getUserFeatureRepository() {
        if (userFeatureRepository == null) {
            userFeatureRepository = UserFeatureRepository.getInstance2();
        }
        return userFeatureRepository;
    }

    private Maybe<PromotedPlanScreenUpdate.VisibleFeature> featureFor(String name) {
        if (!isFeatureDescribed(name)) {
            return Maybe.empty();
        }

        return Maybe.just(new PromotedPlanScreenUpdate.VisibleFeature(titleFor(name),
                                                                      subtitleFor(name),
                                                                      iconFor(name)));
    }

    private boolean isFeatureDescribed(String name) {
        // Only the subtitle message is checked; the title is assumed to exist when the subtitle
        // does.
        return Controller.getInstance().getStorage()
                         .hasMessage("promoted_plan_feature_description_subtitle__" +
                                 name);
    }

    private PromotedPlanScreenUpdate.VisibleFeature.Icon iconFor(String name) {
        PromotedPlanScreenUpdate.VisibleFeature.Icon icon;
        // Names not listed get UNDEFINED but are still shown when they have a description.
        switch (name) {
            case "scanner":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.SCANNER;
                break;
            case "collage":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.COLLAGE;
                break;
            case "montages":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.MONTAGES;
                break;
            case "facerecognition":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.FACES;
                break;
            case "securelinks":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.SECURELINK;
                break;
            case "editpicture":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.EDIT_PICTURES;
                break;
            case "antivirus":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.ANTIVIRUS;
                break;
            case "phonebackup":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.BACKUP;
                break;
            case "desktop":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.DESKTOP;
                break;
            case "pdfviewer":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.VIEWANDEDIT;
                break;
            case "tagging":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.TAGGING;
                break;
            case "transcoding":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.TRANSCODING;
                break;
            case "versioning":
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.VERSIONING;
                break;
            default:
                icon = PromotedPlanScreenUpdate.VisibleFeature.Icon.UNDEFINED;
                break;
        }
        return icon;
    }

    private String subtitleFor(String feature) {
        return Controller.getInstance().getStorage().getPrefixedString("promoted_plan_feature_description_subtitle",
                                                               feature);
    }
}
