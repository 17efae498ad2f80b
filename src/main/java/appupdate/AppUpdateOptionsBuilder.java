/*
 * Collects an update type and an asset-pack flag, then build copies both into an anonymous
 * AppUpdateOptions. Fields that were never set keep the Java defaults, 0 and false.
 */
package appupdate;

/**
 * Builds the options of an update request: its type and whether asset packs may be downloaded.
 */
final class AppUpdateOptionsBuilder extends AppUpdateOptions.Builder {

    private int appUpdateType;
    private boolean allowAssetPackDownload;

    AppUpdateOptionsBuilder setAppUpdateType(int appUpdateType) {
        this.appUpdateType = appUpdateType;
        return this;
    }

    @Override
    public AppUpdateOptions.Builder setAllowAssetPackDownload(boolean allowAssetPackDownload) {
        this.allowAssetPackDownload = allowAssetPackDownload;
        return this;
    }

    @Override
    public AppUpdateOptions build() {
        // Copying into locals fixes the values, so setting the builder again after build does not
        // change options already built.
        final int type = appUpdateType;
        final boolean allowAssetPacks = allowAssetPackDownload;
        return new AppUpdateOptions() {
            @Override
            public int getAppUpdateType() {
                return type;
            }

            @Override
            public boolean allowsAssetPackDownload() {
                return allowAssetPacks;
            }
        };
    }
}
