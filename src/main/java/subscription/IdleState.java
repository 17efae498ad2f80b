package subscription;

/**
 * An idle state; it carries nothing, so it equals any other PlanState.Idle.
 */
final class IdleState extends PlanState.Idle {

  @Override
  public boolean equals(Object o) {
    return o instanceof PlanState.Idle;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "Idle{}";
  }
}
