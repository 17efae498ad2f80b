/*
 * Sends info requests and update completion to the service client with the application's package
 * name, and keeps install-state listeners in a registry. It also launches an update flow from an
 * AppUpdateInfo's pending intent. startUpdateFlowForResult wraps an activity in a launcher and
 * hands off to startUpdateFlow, which checks the info, the options and the consumed flag before
 * starting the intent sender.
 */
package appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import install.InstallStateListener;
import launcher.IntentSenderStarter;

/**
 * Simple implementation of the AppUpdateManager.
 */

final class AppUpdateManagerImpl implements AppUpdateManager {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final AppUpdateServiceClient updateServiceClient;
  private final ListenerRegistry listenerRegistry;
  private final Context applicationContext;

  AppUpdateManagerImpl( AppUpdateServiceClient updateServiceClient,ListenerRegistry listenerRegistry, Context applicationContext) {
    this.updateServiceClient = updateServiceClient;
    this.listenerRegistry = listenerRegistry;
    this.applicationContext = applicationContext;
  }

  @Override
  public final boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
    AppUpdateOptions options = AppUpdateOptions.defaultOptions(appUpdateType);
    if (activity == null) {
      return false;
    }
    return this.startUpdateFlow(appUpdateInfo, new IntentSenderLauncher(this, activity), options, requestCode);
  }

  /**
   * Synchronized on this manager, as is unregisterListener, so adding and removing listeners never
   * interleave.
   */
  @Override
  public final synchronized void registerListener(InstallStateListener updateListener) {
    this.listenerRegistry.addListener(updateListener);
  }

  @Override
  public final synchronized void unregisterListener( InstallStateListener updateListener) {
    this.listenerRegistry.removeListener(updateListener);
  }

  @Override
  public final Task<Void> completeUpdate() {
    return this.updateServiceClient.completeUpdate(this.applicationContext.getPackageName());
  }

  @Override
  public final Task<AppUpdateInfo> getAppUpdateInfo() {
    return this.updateServiceClient.requestAppUpdateInfo(this.applicationContext.getPackageName());
  }

  public final boolean startUpdateFlow(AppUpdateInfo appUpdateInfo, IntentSenderStarter launcher, AppUpdateOptions options, int requestCode) throws IntentSender.SendIntentException {
    // Returns false when any argument is null, when no pending intent exists for these options, or
    // when this info has already started a flow.
    if (appUpdateInfo != null && launcher != null && options != null && appUpdateInfo.isOptionsAllowed(options) && !appUpdateInfo.isConsumed()) {
      // The info is marked before launching, so it stays consumed even if
      // startIntentSenderForResult throws; each AppUpdateInfo can start at most one flow.
      appUpdateInfo.markConsumed();
      // getPendingIntent is non-null here because isOptionsAllowed just checked the same options;
      // no fill-in intent, flags or launch options are passed.
      launcher.startIntentSenderForResult(appUpdateInfo.getPendingIntent(options).getIntentSender(), requestCode, null, 0, 0, 0, null);
      return true;
    }
    return false;
  }
}
