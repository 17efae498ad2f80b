package subscription;

/**
 * Represents an action plan view can trigger during its lifecycle.
 */
public abstract class PlanAction {

  public abstract static class LoadPlans extends PlanAction {}

  /**
   * Factory for the load-plans action, the only action subtype declared here.
   */
  public static PlanAction create() {
    return new LoadPlansAction();
  }
}
