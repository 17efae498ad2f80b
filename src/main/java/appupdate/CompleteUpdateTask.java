/*
 * Service task that asks the bound remote update service to complete the update, attaching a
 * CompleteUpdateCallback built with completionSource. The packageName field only labels the log,
 * because the remote call uses the client's own package name.
 */
package appupdate;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import updatecore.RemoteUpdateService;
import updatecore.ServiceTask;

final class CompleteUpdateTask extends ServiceTask {
  final AppUpdateServiceClient manager;
  final TaskCompletionSource completionSource;
  final String packageName;

  CompleteUpdateTask(AppUpdateServiceClient manager, TaskCompletionSource source, TaskCompletionSource completionSource, String packageName) {
    super(source);
    this.manager = manager;
    this.completionSource = completionSource;
    this.packageName = packageName;
  }

  @Override
  protected final void execute() {
    try {
      ((RemoteUpdateService) this.manager.serviceHolder.getService()).completeUpdate(AppUpdateServiceClient.getPackageName(this.manager), AppUpdateServiceClient.buildCompleteUpdateExtras(), new CompleteUpdateCallback(this.manager, this.completionSource));
    } catch (RemoteException e) {
      // A failed remote call is logged and passed to completionSource.d, wrapped in a
      // RuntimeException.
      AppUpdateServiceClient.getLogger().logError(e, "completeUpdate(%s)", new Object[]{this.packageName});
      this.completionSource.d(new RuntimeException(e));
    }
  }
}
