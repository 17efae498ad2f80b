/*
 * Passes ten FontAsset entries, each a string id with a path under fonts/, to b of the FontAsset
 * config map taken from the holder's AssetConfig settings, one call per line in source order.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

final class ExtraFontAssetRegistry {
  /**
   * Returns nothing and has no branches, so its whole effect lies in the b calls; a null
   * settingsList throws NullPointerException on the next line before any entry is passed.
   */
  static void registerExtraFontAssets(SettingsHolderInterface settingsList) {
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(FontAsset.class);

    // Ids and paths are separate literals: three ids further down repeat the bungee inline and
    // roboto italic paths by hand, so renaming one of those files means editing two lines.
    config.b(new FontAsset("imgly_font_open_sans_bold", "fonts/imgly_font_open_sans_bold.ttf"));
    config.b(new FontAsset("imgly_font_bungee_inline", "fonts/imgly_font_bungee_inline.ttf"));
    config.b(new FontAsset("imgly_font_campton_bold", "fonts/imgly_font_campton_bold.otf"));
    config.b(new FontAsset("imgly_font_galano_grotesque_bold", "fonts/imgly_font_galano_grotesque_bold.otf"));
    config.b(new FontAsset("imgly_font_permanent_marker", "fonts/imgly_font_permanent_marker.ttf"));
    config.b(new FontAsset("imgly_font_roboto_black_italic", "fonts/imgly_font_roboto_black_italic.ttf"));
    config.b(new FontAsset("imgly_font_roboto_light_italic", "fonts/imgly_font_roboto_light_italic.ttf"));

    // Further ids that reuse font files registered above.
    config.b(new FontAsset("imgly_font_intro_inline", "fonts/imgly_font_bungee_inline.ttf"));
    config.b(new FontAsset("imgly_font_panton_black_italic_caps", "fonts/imgly_font_roboto_black_italic.ttf"));
    config.b(new FontAsset("imgly_font_panton_light_italic_caps", "fonts/imgly_font_roboto_light_italic.ttf"));
  }
}
