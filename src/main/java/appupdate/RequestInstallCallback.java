/*
 * Handles the remote reply to an update-info request. After the base bookkeeping, a nonzero error
 * code goes to taskSource.d as an InstallException; otherwise the bundle becomes an AppUpdateInfo
 * for the requested package, which is passed to taskSource.e.
 */
package appupdate;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.InstallException;

import updatecore.UpdateLogger;

final class RequestInstallCallback extends UpdateCallback {
  final AppUpdateServiceClient manager2;
  private final String packageName;


  RequestInstallCallback(AppUpdateServiceClient manager, TaskCompletionSource source, String packageName) {
    super(manager, new UpdateLogger("OnRequestInstallCallback"), source);
    // Keeps its own reference to the client, which buildAppUpdateInfo needs.
    this.manager2 = manager;
    this.packageName = packageName;
  }

  @Override
  public final void onRequestInfo(Bundle bundle) throws RemoteException {
    super.onRequestInfo(bundle);
    if (AppUpdateServiceClient.getErrorCode(bundle) != 0) {
      this.taskSource.d(new InstallException(AppUpdateServiceClient.getErrorCode(bundle)));
      return;
    }
    this.taskSource.e(AppUpdateServiceClient.buildAppUpdateInfo(this.manager2, bundle, this.packageName));
  }
}
