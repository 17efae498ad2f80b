package subscription;

/**
 * A purchase-done state; it carries nothing, so it equals any other PlanState.Purchase.
 */
final class PurchaseState extends PlanState.Purchase {

  @Override
  public boolean equals(Object o) {
    return o instanceof PlanState.Purchase;
  }

  @Override
  public int hashCode() {
    return 1;
  }

  @Override
  public String toString() {
    return "Purchase{}";
  }
}
