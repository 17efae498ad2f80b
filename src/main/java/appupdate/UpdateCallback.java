/*
 * Base for the remote service callbacks: each reply first adds its task source to the client's
 * service holder as a pending task and logs the event name. Subclasses call these methods before
 * they read the bundle.
 */
package appupdate;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import updatecore.UpdateCallbackStub;
import updatecore.UpdateLogger;

class UpdateCallback extends UpdateCallbackStub {
  final AppUpdateServiceClient manager;
  final UpdateLogger listenerHelper;
  final TaskCompletionSource taskSource;

  UpdateCallback(AppUpdateServiceClient manager, UpdateLogger listenerHelper, TaskCompletionSource taskSource) {
    this.manager = manager;
    this.listenerHelper = listenerHelper;
    this.taskSource = taskSource;
  }

  @Override
  public void onRequestInfo(Bundle bundle) throws RemoteException {
    // The bundle is ignored here; only the subclasses read it.
    this.manager.serviceHolder.addPendingTask(this.taskSource);
    this.listenerHelper.log("onRequestInfo");
  }

  @Override
  public void onCompleteUpdate(Bundle bundle) throws RemoteException {
    this.manager.serviceHolder.addPendingTask(this.taskSource);
    this.listenerHelper.log("onCompleteUpdate");
  }
}
