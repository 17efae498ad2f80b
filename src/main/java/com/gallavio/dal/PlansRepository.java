/*
 * Caches subscription plans as a PlansWrapper under one key in a key-value store and answers plan
 * queries from that cache. refreshPlans is the only writer here: it fetches from the plans API and
 * stores the result, so reads reflect the last successful refresh. Reads filter the cached list by
 * availability, the current-plan flag and business value, either synchronously as Optional or as a
 * Maybe.
 */
package com.gallavio.dal;

import androidx.annotation.NonNull;

import app.store.BaseStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.subscription.model.Plan;
import com.gallavio.subscription.model.PlansWrapper;
import com.gallavio.util.Logger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.network.ProviderFactory;

import java.util.Optional;

public class PlansRepository implements PlansRepository2 {

    private static final String TAG = "PlansRepository";
    private static final String STORE_KEY_PLANS = "STORE_KEY_PLANS";

    private final BaseStore keyValueStore;
    private final Customization customization;
    private final app.subscription.plans.PlansRepository plansApi;

    public PlansRepository(@NonNull BaseStore keyValueStore,
                           @NonNull Customization customization,
                           @NonNull app.subscription.plans.PlansRepository plansApi) {
        this.keyValueStore = keyValueStore;
        this.customization = customization;
        this.plansApi = plansApi;
    }

    @NonNull
    public static PlansRepository create() {
        return new PlansRepository(Controller.getInstance().getPlugin(),
                Controller.getInstance().getCustomization(),
                ProviderFactory.getPlansProvider());
    }

    @Override
    @NonNull
    public Maybe<List<Plan>> observePlans() {
        return keyValueStore.getAsync(STORE_KEY_PLANS, PlansWrapper.class)
                .map(PlansWrapper::getPlans);
    }

    /**
     * Distinguishes nothing cached (empty Optional) from a cache holding no offerable plan (empty
     * list); plans marked current are left out.
     */
    @Override
    public Optional<List<Plan>> findPlans() {
        Optional<List<Plan>> plans = loadStoredPlans();
        if (plans.isPresent()) {
            List<Plan> list = new ArrayList<>();
            for (Plan plan : plans.get()) {
                if (isAvailable(plan) && !plan.isCurrentPlan()) {
                    list.add(plan);
                }
            }
            return Optional.of(list);
        } else {
            return Optional.empty();
        }
    }

    @Override
    @NonNull
    public Completable refreshPlans() {
        // Fetch errors are logged and turned into completion, so the Completable succeeds without
        // storing anything when the API fails; the fetch runs on the io scheduler.
        return plansApi.getPlans()
                .doOnError(PlansRepository::logError)
                .onErrorComplete()
                .subscribeOn(Schedulers.io())
                .doOnSuccess(this::storeFetchedPlans)
                .ignoreElement();
    }

    private static void logError(Throwable t) {
        Logger.errorWithCause(TAG, PlansRepository::errorMessage, t);
    }

    private static String errorMessage() {
        return "Error fetching subscriptions plans";
    }

    private void storeFetchedPlans(List<Plan> plans) {
        storePlans(new PlansWrapper(plans));
    }

    /**
     * Present only when exactly one cached plan is flagged current; zero or two such plans give
     * empty.
     */
    @Override
    public Optional<Plan> findCurrentPlan() {
        Optional<List<Plan>> plans = cachedPlans();
        if (plans.isPresent() && plans.get().size() == 1) {
            return Optional.of(plans.get().get(0));
        }
        return Optional.empty();
    }

    @NonNull
    @Override
    public Maybe<Plan> observeCurrentPlan() {
        // Emits the plan chosen by selectBestPlan from the cached list, or completes empty when no
        // unique winner exists.
        return observePlans()
                .map(this::selectBestPlan)
                .flatMap(PlansRepository::planFromOptional);
    }

    /**
     * Picks from the cached plans by business value, as observeCurrentPlan does, but
     * synchronously.
     */
    @NonNull
    @Override
    public Optional<Plan> findDefaultPlan() {
        Optional<List<Plan>> plans = loadStoredPlans();
        if (plans.isPresent()) {
            return selectBestPlan(plans.get());
        }
        return Optional.empty();
    }

    /**
     * Emits the single plan flagged current, mirroring findCurrentPlan, and completes empty for
     * zero or several.
     */
    @Override
    public Maybe<Plan> observeDefaultPlan() {
        return observePlans()
                .map(this::filterCurrentPlans)
                .flatMap(PlansRepository::singlePlanOrEmpty);
    }

    /**
     * Only available plans with a business value above zero compete. Example: values 7, 5 and 3
     * select the plan with 7; values 5, 5 and 3 give empty because the top two tie.
     */
    @NonNull
    protected Optional<Plan> selectBestPlan(List<Plan> plans) {
        List<Plan> activablePlans = new ArrayList<>();
        for (Plan plan : plans) {
            if (isAvailable(plan) && hasBusinessValue(plan)) {
                activablePlans.add(plan);
            }
        }
        if (activablePlans.isEmpty())
            return Optional.empty();
        // Sort plans in descending order of businessvalue
        Collections.sort(activablePlans, (Plan lhs, Plan rhs) ->
                lhs.getBusinessvalue().compareTo(rhs.getBusinessvalue()));
        // The comparator sorts ascending, so this reversal puts the highest value first.
        Collections.reverse(activablePlans);
        // Use the businessvalue only if it allows to select a unique plan, otherwise don't use
        // the businessvalue at all.
        if (activablePlans.size() > 1 &&
                activablePlans.get(0).getBusinessvalue().equals(activablePlans.get(1).getBusinessvalue())) {
            return Optional.empty();
        }
        Plan selectedPlan = activablePlans.get(0);
        Logger.debugWith(TAG, () -> promotedPlanMessage(selectedPlan));
        return Optional.of(selectedPlan);
    }

    private static String promotedPlanMessage(Plan plan) {
        return "promoted plan is " + plan.getName();
    }

    private static MaybeSource<Plan> planFromOptional(Optional<Plan> plansOpt) {
        if (plansOpt.isPresent()) {
            return Maybe.just(plansOpt.get());
        } else {
            return Maybe.empty();
        }
    }

    private static MaybeSource<Plan> singlePlanOrEmpty(List<Plan> plans) {
        if (plans.size() == 1) {
            return Maybe.just(plans.get(0));
        } else {
            return Maybe.empty();
        }
    }

    /**
     * Keeps only plans flagged current, in their stored order; findCurrentPlan and
     * observeDefaultPlan both rely on it.
     */
    protected List<Plan> filterCurrentPlans(List<Plan> plans) {
        List<Plan> list = new ArrayList<>();
        for (Plan plan : plans) {
            if (plan.isCurrentPlan()) {
                list.add(plan);
            }
        }
        return list;
    }

    private boolean isAvailable(Plan plan) {
        // With the all-plans-visible customization on, every plan counts as available whatever its
        // activateable flag.
        return customization.isAllPlansVisible() || plan.getActivateable();
    }

    private boolean hasBusinessValue(Plan plan) {
        // Null is checked first so that the unboxing comparison cannot throw.
        return plan.getBusinessvalue() != null && plan.getBusinessvalue() > 0;
    }

    private void storePlans(PlansWrapper wrapper) {
        keyValueStore.put(STORE_KEY_PLANS, wrapper);
    }

    private Optional<List<Plan>> cachedPlans() {
        return loadStoredPlans().map(this::filterCurrentPlans);
    }

    private Optional<List<Plan>> loadStoredPlans() {
        return keyValueStore.getOptional(STORE_KEY_PLANS, PlansWrapper.class)
                .map(PlansWrapper::getPlans);
    }
}
