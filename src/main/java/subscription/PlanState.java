/*
 * Defines the plan screen's states as abstract subclasses, each created through a static factory
 * that returns a new instance of its concrete class. Only Ready carries data: the formatted plan
 * description.
 */
package subscription;

/**
 * Represents the state machine's state.
 */
public abstract class PlanState {

  public abstract static class Idle extends PlanState {}

  public abstract static class Loading extends PlanState {}

  public abstract static class Error extends PlanState {}

  public abstract static class Ready extends PlanState {
  public abstract String getPlanDescription();
  }

  public abstract static class Purchase extends PlanState {}

  public static Error error() {
    return new ErrorState();
  }

  public static Loading loading() {
    return new LoadingState();
  }

  public static Purchase purchase() {
    return new PurchaseState();
  }

  public static Idle idle() {
    return new IdleState();
  }

  /**
   * A null description makes ReadyState throw NullPointerException.
   */
  public static Ready ready(String planDescription) {
    return new ReadyState(planDescription);
  }
}
