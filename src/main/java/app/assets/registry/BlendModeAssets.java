/*
 * Fills the BlendModeAsset map of the AssetConfig settings with nine entries, from NORMAL to
 * SOFT_LIGHT, in one static method that keeps no state of its own.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.BlendModeAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

class BlendModeAssets {

    /**
     * Adds a {@link BlendModeAsset} for each listed {@link BlendMode}, keyed by the mode's id.
     *
     * @param settings the settings holder to be configured
     */
    static void addBlendModes(SettingsHolderInterface settings) {
        // The map is looked up once and reused for all nine calls below. Passing a null settings
        // throws here, since getSettings is called on it straight away.
        ConfigMap map = settings.getSettings(AssetConfig.class).getConfigMap(BlendModeAsset.class);
        // Id and mode come from the same constant, so an entry's id cannot drift from its mode.
        // Adding a mode takes one more line of this form with that constant in both places.
        map.b(new BlendModeAsset(BlendMode.NORMAL.getId(), BlendMode.NORMAL));
        map.b(new BlendModeAsset(BlendMode.SCREEN.getId(), BlendMode.SCREEN));
        map.b(new BlendModeAsset(BlendMode.DARKEN.getId(), BlendMode.DARKEN));
        map.b(new BlendModeAsset(BlendMode.LIGHTEN.getId(), BlendMode.LIGHTEN));
        map.b(new BlendModeAsset(BlendMode.OVERLAY.getId(), BlendMode.OVERLAY));
        map.b(new BlendModeAsset(BlendMode.MULTIPLY.getId(), BlendMode.MULTIPLY));
        map.b(new BlendModeAsset(BlendMode.COLOR_BURN.getId(), BlendMode.COLOR_BURN));
        map.b(new BlendModeAsset(BlendMode.HARD_LIGHT.getId(), BlendMode.HARD_LIGHT));
        // Last of the nine entries; each mode appears exactly once, so no two entries share an id.
        map.b(new BlendModeAsset(BlendMode.SOFT_LIGHT.getId(), BlendMode.SOFT_LIGHT));
    }
}
