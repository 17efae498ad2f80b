/*
 * Handles the remote service's completion reply: after the base bookkeeping, a nonzero error code
 * in the bundle goes to taskSource.d as an InstallException, and otherwise taskSource.e receives
 * null.
 */
package appupdate;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.InstallException;

import updatecore.UpdateLogger;

final class CompleteUpdateCallback extends UpdateCallback {
  CompleteUpdateCallback(AppUpdateServiceClient manager, TaskCompletionSource source) {
    super(manager, new UpdateLogger("OnCompleteUpdateCallback"), source);
  }

  @Override
  public final void onCompleteUpdate(Bundle bundle) throws RemoteException {
    // The base call runs first, registering the task source and logging before any result is
    // passed on.
    super.onCompleteUpdate(bundle);
    if (AppUpdateServiceClient.getErrorCode(bundle) != 0) {
      this.taskSource.d(new InstallException(AppUpdateServiceClient.getErrorCode(bundle)));
      return;
    }
    this.taskSource.e(null);
  }
}
