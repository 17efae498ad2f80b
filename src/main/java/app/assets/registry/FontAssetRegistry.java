/*
 * Passes 29 FontAsset entries to b of the FontAsset config map taken from the holder's
 * AssetConfig, one call per line in source order. The first 23 entries each use a distinct path
 * under fonts/, and the last six repeat paths used elsewhere. The two other font methods of this
 * package fetch a map by the same FontAsset.class key.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

final class FontAssetRegistry {
  /**
   * Every entry is a fixed literal, so the outcome depends only on what getSettings and b do with
   * them; a null settingsList throws NullPointerException on the next line.
   */
  static void registerFontAssets(SettingsHolderInterface settingsList) {
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(FontAsset.class);

    config.b(new FontAsset("imgly_font_aleo_bold", "fonts/imgly_font_aleo_bold.otf"));
    config.b(new FontAsset("imgly_font_ostrich_sans_black", "fonts/imgly_font_ostrich_sans_black.otf"));
    config.b(new FontAsset("imgly_font_amaticsc", "fonts/imgly_font_amaticsc.ttf"));
    // Sancreek, kumar one outline, nixie one, molle and codystar each back a second id at the end
    // of this method, so each of their paths is written twice.
    config.b(new FontAsset("imgly_font_sancreek", "fonts/imgly_font_sancreek.ttf"));
    config.b(new FontAsset("imgly_font_kumar_one_outline", "fonts/imgly_font_kumar_one_outline.ttf"));
    config.b(new FontAsset("imgly_font_fira_sans_regular", "fonts/imgly_font_fira_sans_regular.ttf"));
    config.b(new FontAsset("imgly_font_nixie_one", "fonts/imgly_font_nixie_one.ttf"));
    config.b(new FontAsset("imgly_font_lobster", "fonts/imgly_font_lobster.otf"));
    config.b(new FontAsset("imgly_font_molle", "fonts/imgly_font_molle.ttf"));
    config.b(new FontAsset("imgly_font_ostrich_sans_bold", "fonts/imgly_font_ostrich_sans_bold.otf"));
    config.b(new FontAsset("imgly_font_oswald_semi_bold", "fonts/imgly_font_oswald_semi_bold.ttf"));
    config.b(new FontAsset("imgly_font_codystar", "fonts/imgly_font_codystar.ttf"));
    config.b(new FontAsset("imgly_font_poppins", "fonts/imgly_font_poppins.ttf"));
    config.b(new FontAsset("imgly_font_trash_hand", "fonts/imgly_font_trash_hand.ttf"));

    config.b(new FontAsset("imgly_font_imgly_font_archivo_black", "fonts/imgly_font_archivo_black.ttf"));
    config.b(new FontAsset("imgly_font_carter_one", "fonts/imgly_font_carter_one.ttf"));
    config.b(new FontAsset("imgly_font_krona_one", "fonts/imgly_font_krona_one.ttf"));
    config.b(new FontAsset("imgly_font_monoton", "fonts/imgly_font_monoton.ttf"));
    config.b(new FontAsset("imgly_font_notable", "fonts/imgly_font_notable.ttf"));
    config.b(new FontAsset("imgly_font_palanquin_dark_semi_bold", "fonts/imgly_font_palanquin_dark_semi_bold.ttf"));
    config.b(new FontAsset("imgly_font_stint_ultra_expanded", "fonts/imgly_font_stint_ultra_expanded.ttf"));
    config.b(new FontAsset("imgly_font_yeseva_one", "fonts/imgly_font_yeseva_one.ttf"));
    config.b(new FontAsset("imgly_font_vt323", "fonts/imgly_font_vt323.ttf"));

    // Further ids that reuse font files registered above.
    config.b(new FontAsset("imgly_font_bernier_regular", "fonts/imgly_font_sancreek.ttf"));
    config.b(new FontAsset("imgly_font_cheque_regular", "fonts/imgly_font_kumar_one_outline.ttf"));
    // Unlike the other five repeated paths, the permanent marker path used for gagalin is not
    // listed earlier in this method; ExtraFontAssetRegistry and MoreFontAssetRegistry pass it, so
    // removing that file for them would affect this id too.
    config.b(new FontAsset("imgly_font_gagalin_regular", "fonts/imgly_font_permanent_marker.ttf"));
    config.b(new FontAsset("imgly_font_hagin_caps_thin", "fonts/imgly_font_nixie_one.ttf"));
    config.b(new FontAsset("imgly_font_nexa_script", "fonts/imgly_font_molle.ttf"));
    config.b(new FontAsset("imgly_font_perfograma", "fonts/imgly_font_codystar.ttf"));
  }
}
