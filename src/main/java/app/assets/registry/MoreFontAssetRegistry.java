/*
 * Passes 19 FontAsset entries, each an id with a path under fonts/, to b of a config map fetched
 * by the same FontAsset.class key as the other font methods, one call per line in source order.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

final class MoreFontAssetRegistry {
  /**
   * Nothing is returned; a null settingsList throws NullPointerException on the next line.
   */
  static void registerMoreFontAssets(SettingsHolderInterface settingsList) {
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(FontAsset.class);

    config.b(new FontAsset("imgly_font_abril_fatface_regular", "fonts/imgly_font_abril_fatface_regular.ttf"));
    config.b(new FontAsset("imgly_font_amberlight", "fonts/imgly_font_amberlight.otf"));
    config.b(new FontAsset("imgly_font_handycheera_regular", "fonts/imgly_font_handycheera_regular.otf"));
    // Both hello sunshine ids take the wolesbro file, which gets its own id only at the end of the
    // first group; the two entries differ in id alone, so nothing here gives the italic one a
    // different file.
    config.b(new FontAsset("imgly_font_hello_sunshine", "fonts/imgly_font_wolesbro.otf"));
    config.b(new FontAsset("imgly_font_hello_sunshine_italic", "fonts/imgly_font_wolesbro.otf"));
    // The marker id reuses the permanent marker path, which this method never lists under its own
    // id; ExtraFontAssetRegistry does.
    config.b(new FontAsset("imgly_font_hello_sunshine_marker", "fonts/imgly_font_permanent_marker.ttf"));
    config.b(new FontAsset("imgly_font_montserrat_light", "fonts/imgly_font_montserrat_light.otf"));
    config.b(new FontAsset("imgly_font_ostrich_sans_heavy", "fonts/imgly_font_ostrich_sans_heavy.otf"));
    config.b(new FontAsset("imgly_font_roboto_black", "fonts/imgly_font_roboto_black.ttf"));
    config.b(new FontAsset("imgly_font_roboto_light", "fonts/imgly_font_roboto_light.ttf"));
    config.b(new FontAsset("imgly_font_petit_formal_script", "fonts/imgly_font_petit_formal_script.ttf"));
    config.b(new FontAsset("imgly_font_rasa_500", "fonts/imgly_font_rasa_500.ttf"));
    config.b(new FontAsset("imgly_font_rasa_regular", "fonts/imgly_font_rasa_regular.ttf"));
    config.b(new FontAsset("imgly_font_sue_ellen_francisco", "fonts/imgly_font_sue_ellen_francisco.ttf"));
    config.b(new FontAsset("imgly_font_ultra", "fonts/imgly_font_ultra.ttf"));
    config.b(new FontAsset("imgly_font_wolesbro", "fonts/imgly_font_wolesbro.otf"));

    // Further ids that reuse font files registered above.
    config.b(new FontAsset("imgly_font_panton_black_caps", "fonts/imgly_font_roboto_black.ttf"));
    config.b(new FontAsset("imgly_font_panton_light_caps", "fonts/imgly_font_roboto_light.ttf"));
    config.b(new FontAsset("imgly_font_summer_font_light", "fonts/imgly_font_sue_ellen_francisco.ttf"));
  }
}
