/*
 * Emits the first plan marked activateable from the subscription handler's available plans,
 * fetched when the Single is subscribed and run on the io scheduler. A failed fetch is logged and
 * treated as an empty list, so the Single then fails through firstOrError rather than with the
 * original exception.
 */
package subscription;

import app.account.SubscriptionHandler;

import com.gallavio.subscription.model.Plan;
import com.gallavio.util.Logger;

import functional.BundleSupplier;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the first activable plan from available plans.
 */
public class FirstActivablePlanExtractor implements BundleSupplier<Single<Plan>> {


  private final SubscriptionHandler subscriptionApi;

  public FirstActivablePlanExtractor(SubscriptionHandler subscriptionApi) {
    this.subscriptionApi = subscriptionApi;
  }

  /**
   * Wraps the plan fetch in a Single.
   */
  private Single<List<Plan>> loadPlans() {
    // fromCallable defers the fetch, so each subscription calls fetchPlans again.
    return Single.fromCallable(this::fetchPlans);
  }

  private List fetchPlans() throws Exception {
    List<Plan> plans = new ArrayList<Plan>();
    try {
      plans = subscriptionApi.getAvailablePlans(true);
    } catch (Exception e) {
      Logger.errorWithCause("FirstActivablePlanExtractor", FirstActivablePlanExtractor::errorMessage, e);
    }
    return plans;
  }

  private static String errorMessage() {
    return "unable to get subscriptions";
  }

  @Override
  public Single<Plan> get() {
    // Example: plans [A inactive, B active, C active] emit B; with no activateable plan, the
    // Single fails.
    return this.loadPlans().subscribeOn(Schedulers.io())
        .flatMapObservable(Observable::fromIterable)
        .filter(Plan::getActivateable)
        .firstOrError();


  }
}
