package subscription;

/**
 * The request to load the plans; it carries nothing, so it equals any other PlanAction.LoadPlans.
 */
final class LoadPlansAction extends PlanAction.LoadPlans {

  @Override
  public boolean equals(Object o) {
    return o instanceof PlanAction.LoadPlans;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "LoadPlans{}";
  }
}
