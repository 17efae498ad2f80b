/*
 * Passes one fixed run of filter entries to the FilterAsset config map held by the holder's
 * AssetConfig settings. The single method fetches that map once and then hands it entries through
 * b. It starts with the shared static NONE entry and goes on with freshly built duotone and color
 * filter objects. The class keeps no fields, so each invocation builds a new set of filter
 * instances. Within both the duotone and the color runs, the calls follow the class names in
 * alphabetical order, ignoring case.
 */
package app.assets.registry;

import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetAD1920;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetAncient;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBW;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBleached;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBleachedBlue;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBlueShadows;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBlues;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetBreeze;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetCelsius;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetChest;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetClassic;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetColorful;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetCool;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetCottonCandy;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetCreamy;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetEighties;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetElder;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetEvening;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetFall;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetFixie;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetFood;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetFridge;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetFront;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetGlam;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetGobblin;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetHighCarb;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetHighContrast;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetK1;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetK2;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetK6;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetKDynamic;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetKeen;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetLenin;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetLitho;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetLomo;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetLomo100;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetLucid;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetMellow;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetNeat;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetNoGreen;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetOrchid;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPale;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPitched;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPlate;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPola669;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPolaSx;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetPro400;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetQuozi;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSepiahigh;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSettled;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSeventies;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSin;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSoft;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSteel;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSummer;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetSunset;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetTender;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetTexas;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetTwilight;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetWinter;
import ly.img.android.pesdk.assets.filter.basic.ColorFilterAssetX400;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetBreezy;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetClash;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetDeepBlue;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetDesert;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetFrog;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetPeach;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetPlum;
import ly.img.android.pesdk.assets.filter.basic.DuotoneFilterAssetSunset;
import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * Registers filter assets in one fixed sequence: the static FilterAsset.NONE entry, then 8 duotone
 * filters, then 61 color filters, 70 calls in all. Every concrete filter is created with new at
 * its own call, so no instance is shared between entries.
 */
final class FilterAssetRegistry {
  /**
   * Returns nothing and has no branches, so the outcome is fixed by the order of the b calls
   * below; a null settingsList throws NullPointerException on the next line before any entry is
   * passed.
   */
  static void registerFilterAssets(SettingsHolderInterface settingsList) {
    // getSettings selects the AssetConfig settings and getConfigMap narrows them to the map for
    // FilterAsset.class; the local config then serves every call below, so the lookup happens once
    // per invocation.
    ConfigMap config = settingsList.getSettings(AssetConfig.class).getConfigMap(FilterAsset.class);
    // NONE is a static field, so unlike every other line this passes the same object on each
    // invocation; it comes first, ahead of the duotone run.
    config.b(FilterAsset.NONE);

    // The duotone run follows, ordered Breezy to Sunset; a new duotone class belongs in this run
    // at its alphabetical place, and it needs its own import above as well.
    config.b(new DuotoneFilterAssetBreezy());
    config.b(new DuotoneFilterAssetClash());
    config.b(new DuotoneFilterAssetDeepBlue());
    config.b(new DuotoneFilterAssetDesert());
    config.b(new DuotoneFilterAssetFrog());
    config.b(new DuotoneFilterAssetPeach());
    config.b(new DuotoneFilterAssetPlum());
    // DuotoneFilterAssetSunset and the later ColorFilterAssetSunset are separate classes with
    // separate imports; both appear, one in each run, so removing one leaves the other in place.
    config.b(new DuotoneFilterAssetSunset());
    // The color run starts here and lasts to the end; its order compares the class name suffixes
    // without case, which is why the imports above, sorted with case, put BW and BlueShadows
    // elsewhere.
    config.b(new ColorFilterAssetAD1920());
    config.b(new ColorFilterAssetAncient());
    config.b(new ColorFilterAssetBleached());
    config.b(new ColorFilterAssetBleachedBlue());
    config.b(new ColorFilterAssetBlues());
    config.b(new ColorFilterAssetBlueShadows());
    config.b(new ColorFilterAssetBreeze());
    // BW comes after Breeze because r sorts before w once case is ignored, while the import block
    // puts BW before Bleached.
    config.b(new ColorFilterAssetBW());
    config.b(new ColorFilterAssetCelsius());
    config.b(new ColorFilterAssetChest());
    config.b(new ColorFilterAssetClassic());
    config.b(new ColorFilterAssetColorful());
    config.b(new ColorFilterAssetCool());
    config.b(new ColorFilterAssetCottonCandy());
    config.b(new ColorFilterAssetCreamy());
    config.b(new ColorFilterAssetEighties());
    config.b(new ColorFilterAssetElder());
    config.b(new ColorFilterAssetEvening());
    config.b(new ColorFilterAssetFall());
    config.b(new ColorFilterAssetFixie());
    config.b(new ColorFilterAssetFood());
    config.b(new ColorFilterAssetFridge());
    config.b(new ColorFilterAssetFront());
    config.b(new ColorFilterAssetGlam());
    config.b(new ColorFilterAssetGobblin());
    // HighCarb precedes HighContrast because, after the shared High, a sorts before o.
    config.b(new ColorFilterAssetHighCarb());
    config.b(new ColorFilterAssetHighContrast());
    // Digits sort before letters here, giving K1, K2 and K6 ahead of KDynamic and Keen; a shorter
    // name that is a prefix of a longer one sorts first, so Lomo precedes Lomo100.
    config.b(new ColorFilterAssetK1());
    config.b(new ColorFilterAssetK2());
    config.b(new ColorFilterAssetK6());
    config.b(new ColorFilterAssetKDynamic());
    config.b(new ColorFilterAssetKeen());
    config.b(new ColorFilterAssetLenin());
    config.b(new ColorFilterAssetLitho());
    config.b(new ColorFilterAssetLomo());
    config.b(new ColorFilterAssetLomo100());
    config.b(new ColorFilterAssetLucid());
    config.b(new ColorFilterAssetMellow());
    config.b(new ColorFilterAssetNeat());
    config.b(new ColorFilterAssetNoGreen());
    config.b(new ColorFilterAssetOrchid());
    config.b(new ColorFilterAssetPale());
    config.b(new ColorFilterAssetPitched());
    config.b(new ColorFilterAssetPlate());
    // Pola669 precedes PolaSx because the digit 6 sorts before s, and Pro400 follows both because
    // r comes after o.
    config.b(new ColorFilterAssetPola669());
    config.b(new ColorFilterAssetPolaSx());
    config.b(new ColorFilterAssetPro400());
    config.b(new ColorFilterAssetQuozi());
    config.b(new ColorFilterAssetSepiahigh());
    config.b(new ColorFilterAssetSettled());
    config.b(new ColorFilterAssetSeventies());
    config.b(new ColorFilterAssetSin());
    config.b(new ColorFilterAssetSoft());
    config.b(new ColorFilterAssetSteel());
    config.b(new ColorFilterAssetSummer());
    config.b(new ColorFilterAssetSunset());
    config.b(new ColorFilterAssetTender());
    config.b(new ColorFilterAssetTexas());
    config.b(new ColorFilterAssetTwilight());
    config.b(new ColorFilterAssetWinter());
    // The method ends after this call with no step of its own to close or apply the map, so
    // whatever b does with the entries is its entire effect.
    config.b(new ColorFilterAssetX400());
  }
}
