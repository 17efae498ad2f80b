/*
 * Runs pause dispatch before stop dispatch, because the owner sends ON_STOP only after pauseSent
 * is set.
 */
package lifecycle;

final class DispatchRunnable implements Runnable {
  final ProcessLifecycleOwner owner;

  DispatchRunnable(ProcessLifecycleOwner owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // 调用dispatchPause, dispatchStop方法
    owner.dispatchPause();
    owner.dispatchStop();
  }
}
