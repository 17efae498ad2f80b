package appupdate;

import android.app.PendingIntent;

import androidx.annotation.NonNull;

import java.util.Map;

/** Encapsulates information about immediate and flexible update availability. */
public class AppUpdateInfo {
  // available version code of the update
  private final int availableVersionCode;
  // state of the update availability
  private final int updateAvailability;
  // install status
  private final int installStatus;
  // number of days the client's version is stale, may be null
  private final Integer clientVersionStalenessDays;
  // priority of the update
  private final int updatePriority;
  private final long lastUpdateTimeMillis;
  private final long minimumDelayMillis;
  /**
   * canStartUpdate compares these: a fallback intent is offered only while bytesDownloaded does
   * not exceed totalBytesToDownload.
   */
  private final long bytesDownloaded;
  private final long totalBytesToDownload;

  // pending intents for starting in-app updates (can be null if not available)
  private final PendingIntent immediateIntent;
  /**
   * Primary intents. When set, they are returned regardless of options or download progress.
   */
  private final PendingIntent flexibleIntent;

  // fallback intents (can be null if not available)
  private final PendingIntent immediateFallbackIntent;
  /**
   * Used only when the matching primary intent is null and canStartUpdate passes.
   */
  private final PendingIntent flexibleFallbackIntent;

  // Whether this has been passed to a previous `startUpdateFlow` call.
  private boolean consumed;

  // package name of the app
  @NonNull private final String packageName;

  // additional info
  private final Map extras;

  /**
   * Creates an AppUpdateInfo instance from collected information about updates.
   */
  public static AppUpdateInfo create(
      @NonNull String packageName,
      int availableVersionCode,
      int updateAvailability,
      int installStatus,
      Integer clientVersionStalenessDays,
      int updatePriority,
      long lastUpdateTimeMillis,
      long minimumDelayMillis,
      long bytesDownloaded,
      long totalBytesToDownload,
      PendingIntent immediateIntent,
      PendingIntent flexibleIntent,
      PendingIntent immediateFallbackIntent,
      PendingIntent flexibleFallbackIntent,
      Map extras) {
    // Only way to create an instance, since the constructor is private. Every argument is stored
    // as given without validation, and the extras map is kept by reference.
    return new AppUpdateInfo(
        packageName,
        availableVersionCode,
        updateAvailability,
        installStatus,
        clientVersionStalenessDays,
        updatePriority,
        lastUpdateTimeMillis,
        minimumDelayMillis,
        bytesDownloaded,
        totalBytesToDownload,
        immediateIntent,
        flexibleIntent,
        immediateFallbackIntent,
        flexibleFallbackIntent,
        extras);
  }

  private AppUpdateInfo(
      @NonNull String packageName,
      int availableVersionCode,
      int updateAvailability,
      int installStatus,
      Integer clientVersionStalenessDays,
      int updatePriority,
      long lastUpdateTimeMillis,
      long minimumDelayMillis,
      long bytesDownloaded,
      long totalBytesToDownload,
      PendingIntent immediateIntent,
      PendingIntent flexibleIntent,
      PendingIntent immediateFallbackIntent,
      PendingIntent flexibleFallbackIntent,
      Map extras) {
    this.packageName = packageName;
    this.availableVersionCode = availableVersionCode;
    this.updateAvailability = updateAvailability;
    this.installStatus = installStatus;
    this.clientVersionStalenessDays = clientVersionStalenessDays;
    this.updatePriority = updatePriority;
    this.lastUpdateTimeMillis = lastUpdateTimeMillis;
    this.minimumDelayMillis = minimumDelayMillis;
    this.bytesDownloaded = bytesDownloaded;
    this.totalBytesToDownload = totalBytesToDownload;
    this.immediateIntent = immediateIntent;
    this.flexibleIntent = flexibleIntent;
    this.immediateFallbackIntent = immediateFallbackIntent;
    this.flexibleFallbackIntent = flexibleFallbackIntent;
    this.extras = extras;
  }

  /** Returns the version code of the available version. */
  public int getAvailableVersionCode() {
    return this.availableVersionCode;
  }

  /** Returns the number of days a client's version is stale. */
  public Integer getClientVersionStalenessDays() {
    return this.clientVersionStalenessDays;
  }

  /** Returns the install status. */
  public int getInstallStatus() {
    return this.installStatus;
  }

  /**
   * Returns true if the update type is allowed.
   *
   * @param updateType is the update type allowed
   */
  public boolean isUpdateTypeAllowed(int updateType) {
    // Uses default options, where asset pack download is turned off, so fallback intents fail
    // canStartUpdate and only primary intents count.
    return this.getPendingIntent(AppUpdateOptions.defaultOptions(updateType)) != null;
  }

  /**
   * True when getPendingIntent finds an intent for these options.
   */
  public boolean isOptionsAllowed(@NonNull AppUpdateOptions options) {
    return this.getPendingIntent(options) != null;
  }

  /** Returns the update availability code. */
  public int getUpdateAvailability() {
    return this.updateAvailability;
  }

  private final boolean canStartUpdate(AppUpdateOptions options) {
    // With 40 of 100 bytes downloaded this passes, and with 120 of 100 it fails. It always fails
    // when asset pack download is not allowed.
    return options.allowsAssetPackDownload() && this.bytesDownloaded <= this.totalBytesToDownload;
  }

  final PendingIntent getPendingIntent(AppUpdateOptions options) {
    // Type 0 selects the flexible intents and type 1 the immediate ones. Any other type yields
    // null, which callers read as not allowed.
    if (options.getAppUpdateType() == 0) {
      if (this.flexibleIntent != null) {
        return this.flexibleIntent;
      } else {
        return this.canStartUpdate(options) ? this.flexibleFallbackIntent : null;
      }
    }
    if (options.getAppUpdateType() == 1) {
      if (this.immediateIntent != null) {
        return this.immediateIntent;
      } else {
        return this.canStartUpdate(options) ? this.immediateFallbackIntent : null;
      }
    }
    return null;
  }

  /**
   * Set by startUpdateFlow and never reset, so one instance can start at most one flow.
   */
  void markConsumed() {
    this.consumed = true;
  }

  boolean isConsumed() {
    return this.consumed;
  }
}
