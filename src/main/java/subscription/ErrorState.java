package subscription;

/**
 * An error state; it carries nothing, so it equals any other PlanState.Error.
 */
final class ErrorState extends PlanState.Error {

  @Override
  public boolean equals(Object o) {
    return o instanceof PlanState.Error;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "Error{}";
  }
}
