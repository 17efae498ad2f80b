/*
 * Service task that sends an update-info request to the bound remote service. It uses the client's
 * package name plus extras built for the requested package, and attaches a RequestInstallCallback
 * that delivers the result through completionSource.
 */
package appupdate;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import updatecore.RemoteUpdateService;
import updatecore.ServiceTask;

final class RequestUpdateInfoTask extends ServiceTask {
  final AppUpdateServiceClient manager;
  final String packageName;
  final TaskCompletionSource completionSource;

  RequestUpdateInfoTask(AppUpdateServiceClient manager, TaskCompletionSource source, String packageName, TaskCompletionSource completionSource) {
    super(source);
    this.manager = manager;
    this.packageName = packageName;
    this.completionSource = completionSource;
  }

  @Override
  protected final void execute() {
    try {
      ((RemoteUpdateService) this.manager.serviceHolder.getService()).requestUpdateInfo(AppUpdateServiceClient.getPackageName(this.manager), AppUpdateServiceClient.buildRequestExtras(this.manager, this.packageName), new RequestInstallCallback(this.manager, this.completionSource, this.packageName));
    } catch (RemoteException e) {
      // Remote failures are logged with the requested package and handed to completionSource.d,
      // wrapped in a RuntimeException.
      AppUpdateServiceClient.getLogger().logError(e, "requestUpdateInfo(%s)", new Object[]{this.packageName});
      this.completionSource.d(new RuntimeException(e));
    }
  }
}
