package appupdate;

import androidx.annotation.NonNull;

/**
 * Options to instruct the start of an update flow.
 */
public abstract class AppUpdateOptions {
  public abstract int getAppUpdateType();
  public abstract boolean allowsAssetPackDownload();

  public abstract static class Builder {
    @NonNull
    public abstract Builder setAllowAssetPackDownload(boolean allowAssetPackDownload);
    @NonNull
    public abstract AppUpdateOptions build();
  }

  /**
   * Default options for an update flow.
   */
  @NonNull
  public static AppUpdateOptions defaultOptions(int appUpdateType) {
    // Same as newBuilder(type).build() with no further changes.
    return newBuilder(appUpdateType).build();
  }

  /**
   * Builder preset with the update type and without asset pack download.
   */
  @NonNull
  public static Builder newBuilder(int appUpdateType) {
    // Asset pack download starts out false and must be enabled explicitly before fallback intents
    // can be used.
    AppUpdateOptionsBuilder builder = new AppUpdateOptionsBuilder();
    builder.setAppUpdateType(appUpdateType);
    builder.setAllowAssetPackDownload(false);
    return builder;
  }
}
