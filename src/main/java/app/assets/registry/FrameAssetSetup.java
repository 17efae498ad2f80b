/*
 * Adds exactly one frame asset, FrameAsset.NONE, to the FrameAsset config map of the AssetConfig
 * settings; no other frame is added here.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

final class FrameAssetSetup {

    static void addFrameAssets(SettingsHolderInterface settings) {
        settings.getSettings(AssetConfig.class).getConfigMap(FrameAsset.class).b(FrameAsset.NONE);
    }
}
