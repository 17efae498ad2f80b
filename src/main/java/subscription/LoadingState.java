package subscription;

/**
 * A loading state; it carries nothing, so it equals any other PlanState.Loading.
 */
final class LoadingState extends PlanState.Loading {

  @Override
  public boolean equals(Object o) {
    return o instanceof PlanState.Loading;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "Loading{}";
  }
}
