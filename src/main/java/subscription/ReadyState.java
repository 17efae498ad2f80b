/*
 * Immutable Ready state holding a non-null plan description, with value equality on that
 * description.
 */
package subscription;

final class ReadyState extends PlanState.Ready {

  private final String planDescription;

  ReadyState(String planDescription) {
    if (planDescription == null) {
      throw new NullPointerException("Null planDescription");
    }
    this.planDescription = planDescription;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any PlanState.Ready with an equal description matches, not only a ReadyState.
    if (o instanceof PlanState.Ready) {
      PlanState.Ready that = (PlanState.Ready) o;
      return (this.planDescription.equals(that.getPlanDescription()));
    }
    return false;
  }

  @Override
  public String getPlanDescription() {
    return planDescription;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // The hash is 1000003 XOR the description's hash, so equal descriptions give equal hashes.
    h *= 1000003;
    h ^= this.planDescription.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "Ready{"
        + "planDescription=" + planDescription
        + "}";
  }

}
