/*
 * Turns plan loading and user actions into one stream of PlanState values. The stream starts with
 * Loading, then merges two branches. The loader stores the loaded plan and emits Ready with its
 * formatted description, or Error. The action branch starts a purchase of the stored plan for
 * every action. Actions arrive through bindActions into a PublishSubject that feeds the action
 * branch.
 */
package subscription;

import androidx.lifecycle.ViewModel;

import com.gallavio.subscription.model.Plan;

import functional.BundleSupplier;
import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;

/*
 * State machine driven by plan actions and plan loading.
 */
public class PlanViewModel extends ViewModel {

  /**
   * A PublishSubject keeps no history, so actions emitted while nothing subscribes to the state
   * stream are dropped.
   */
  private PublishSubject<PlanAction> actionSubject = PublishSubject.create();

  private final Observable<? extends PlanState> stateStream;

  private final BundleSupplier<Single<Plan>> plansSource;

  private final Function<Plan, String> descriptionFormatter;


  private final BundleSupplier<Function<Plan, Completable>> purchaseSource;

  private final ObservableTransformer<PlanAction, PlanState> actionTransformer;

  private Plan selectedPlan = null;

  public PlanViewModel(BundleSupplier<Single<Plan>> plansSource,
                       BundleSupplier<Function<Plan, Completable>> startPurchase,
                       Function<Plan, String> descriptionFormatter) {
    this.plansSource = plansSource;
    this.descriptionFormatter = descriptionFormatter;
    this.purchaseSource = startPurchase;
    this.actionTransformer = actions -> handleActions(actions);
    this.stateStream = createStateStream();

  }

  private ObservableSource<? extends PlanState> startPurchase() throws Throwable {
    // Emits Idle first, then Purchase once the purchase Completable finishes, or Error if it
    // fails; selectedPlan stays null until the loader has emitted.
    return purchaseSource.get().apply(selectedPlan).toSingleDefault(PlanState.purchase())
        .map(PlanViewModel::toPurchaseState).toObservable()
        .onErrorReturnItem(PlanState.error())
        .startWithItem(PlanState.idle());
  }

  private Observable<? extends PlanState> createStateStream() {
    // plansSource.get() runs once here, but the chain is cold, so each subscriber to
    // getStateStream subscribes to that Single separately.
    Observable<? extends PlanState> loaderStateStream = plansSource.get().toObservable()
        .doOnNext(this::selectPlan)
        .map(descriptionFormatter::apply)
        .map(PlanState::ready)
        .map(PlanViewModel::toReadyState)
        .onErrorReturnItem(PlanState.error());
    Observable<? extends PlanState> actionStateStream = actionSubject.compose(actionTransformer);
    return Observable.merge(actionStateStream, loaderStateStream)
        .startWithItem(PlanState.loading());
  }

  /**
   * Identity methods that widen the specific state types to PlanState, so the map chains
   * type-check.
   */
  private static PlanState toPurchaseState(PlanState.Purchase purchase) throws Throwable {
    return purchase;
  }

  private void selectPlan(Plan plan) throws Throwable {
    this.selectedPlan = plan;
  }

  private static PlanState toReadyState(PlanState.Ready ready) throws Throwable {
    return ready;
  }

  private ObservableSource handleAction(PlanAction action) throws Throwable {
    // The action's type is not inspected; every action starts a purchase.
    return startPurchase();
  }

  private ObservableSource handleActions(Observable<PlanAction> actions) {
    // flatMap lets the purchases from several actions run and emit interleaved.
    return actions.flatMap(this::handleAction);
  }


  public void bindActions(Observable<PlanAction> actions) {
    // A terminal event from actions also terminates the subject, and with it the action branch.
    actions.subscribe(actionSubject);
  }

  public Observable<? extends PlanState> getStateStream() {
    return stateStream;
  }

}
