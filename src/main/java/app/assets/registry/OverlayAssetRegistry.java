/*
 * Passes the static none entry and then six overlays to b of the OverlayAsset config map from the
 * holder's AssetConfig; each overlay is built from an id, an OverlayImages field, a blend mode and
 * a float that is 1f for every one.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;
import overlays.OverlayImages;

final class OverlayAssetRegistry {
  static void registerOverlayAssets(SettingsHolderInterface settingsList) {
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(OverlayAsset.class);
    // OverlayAsset.none is registered before the six image overlays, in the same way FilterAsset.f
    // leads the filters.
    config.b(OverlayAsset.none);
    // Blend modes vary by image while the float stays fixed: rain and vintage share OVERLAY,
    // mosaic and paper share MULTIPLY, and golden and lightleak1 use LIGHTEN and SCREEN.
    config.b(new OverlayAsset("imgly_overlay_golden", OverlayImages.golden, BlendMode.LIGHTEN, 1f));
    config.b(new OverlayAsset("imgly_overlay_lightleak1", OverlayImages.lightleak1, BlendMode.SCREEN, 1f));
    config.b(new OverlayAsset("imgly_overlay_rain", OverlayImages.rain, BlendMode.OVERLAY, 1f));
    config.b(new OverlayAsset("imgly_overlay_mosaic", OverlayImages.mosaic, BlendMode.MULTIPLY, 1f));
    config.b(new OverlayAsset("imgly_overlay_paper", OverlayImages.paper, BlendMode.MULTIPLY, 1f));
    config.b(new OverlayAsset("imgly_overlay_vintage", OverlayImages.vintage, BlendMode.OVERLAY, 1f));
  }
}
