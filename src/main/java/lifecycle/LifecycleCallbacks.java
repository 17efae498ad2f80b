/*
 * Holds the process lifecycle owner passed at construction, and nothing more.
 */
package lifecycle;

final class LifecycleCallbacks {
  final ProcessLifecycleOwner owner;

  LifecycleCallbacks(ProcessLifecycleOwner owner) {
    this.owner = owner;
  }
}
