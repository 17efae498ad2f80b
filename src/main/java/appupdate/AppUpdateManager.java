package appupdate;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * A manager of the app updates provisions.
 */
public interface AppUpdateManager {

  /** Registers a listener for install state updates. */
  void registerListener(@NonNull InstallStateUpdatedListener listener);

  /** Unregisters a listener for install state updates. */
  void unregisterListener(@NonNull InstallStateUpdatedListener listener);

  /**
   * Starts the update flow of the given type, reporting the result to the activity.
   *
   * @return true if the flow is successfully started.
   */
  @Deprecated
  boolean startUpdateFlowForResult(
      @NonNull AppUpdateInfo appUpdateInfo,
      int appUpdateType,
      @NonNull Activity activity,
      int requestCode)
      throws IntentSender.SendIntentException;

  /** Completes an update flow. */
  @NonNull
  Task<Void> completeUpdate();

  /** Requests the update info for this app. */
  @NonNull
  Task<AppUpdateInfo> getAppUpdateInfo();

}
