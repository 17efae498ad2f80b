/*
 * Builds the filter tool's choices as FilterItem objects, each pairing a filter's asset id string
 * with the string resource id of its display name. getAll creates a new list and new items on
 * every call, so nothing is cached or shared between callers, and a caller may change its list
 * freely. The list order is exactly the order of the add calls below.
 */
package filters;

import com.ethiotelecom.androidsync.R;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.ui.panels.item.FilterItem;

/**
 * The filters that the editor's filter tool offers, as list items: "none" first, then the assets of
 * app.assets.registry.FilterAssetRegistry in the same order (each item's id is its asset's id).
 */
public final class FilterAssets {
    /**
     * Private so the class is never instantiated; getAll is its only entry point.
     */
    private FilterAssets() {}

    /**
     * Returns 70 items: the none entry, 8 duotone entries and 61 LUT entries. Each id string is
     * typed by hand and nothing checks it at compile time, unlike the R.string ids beside it, so a
     * mistyped id still builds.
     */
    public static List<FilterItem> getAll() {
        List<FilterItem> items = new ArrayList<>();
        // Kept at index 0, before both groups. Its name id drops the group part, so
        // imgly_filter_none pairs with imgly_filter_name_none, unlike the pattern the other
        // entries follow.
        items.add(new FilterItem("imgly_filter_none", R.string.imgly_filter_name_none));
        // Duotone entries come before all LUT entries and run alphabetically by id: breezy, clash,
        // deepblue, desert, frog, peach, plum, sunset.
        items.add(new FilterItem("imgly_duotone_breezy", R.string.imgly_filter_name_duotone_breezy));
        items.add(new FilterItem("imgly_duotone_clash", R.string.imgly_filter_name_duotone_clash));
        items.add(new FilterItem("imgly_duotone_deepblue", R.string.imgly_filter_name_duotone_deepblue));
        items.add(new FilterItem("imgly_duotone_desert", R.string.imgly_filter_name_duotone_desert));
        items.add(new FilterItem("imgly_duotone_frog", R.string.imgly_filter_name_duotone_frog));
        items.add(new FilterItem("imgly_duotone_peach", R.string.imgly_filter_name_duotone_peach));
        items.add(new FilterItem("imgly_duotone_plum", R.string.imgly_filter_name_duotone_plum));
        items.add(new FilterItem("imgly_duotone_sunset", R.string.imgly_filter_name_duotone_sunset));
        // For every duotone and LUT entry the name id is imgly_filter_name_ followed by the id
        // without its imgly_ prefix, so imgly_lut_ad1920 pairs with imgly_filter_name_lut_ad1920.
        // A new entry needs its string resource under that name.
        items.add(new FilterItem("imgly_lut_ad1920", R.string.imgly_filter_name_lut_ad1920));
        items.add(new FilterItem("imgly_lut_ancient", R.string.imgly_filter_name_lut_ancient));
        items.add(new FilterItem("imgly_lut_bleached", R.string.imgly_filter_name_lut_bleached));
        items.add(new FilterItem("imgly_lut_bleachedblue", R.string.imgly_filter_name_lut_bleachedblue));
        items.add(new FilterItem("imgly_lut_blues", R.string.imgly_filter_name_lut_blues));
        items.add(new FilterItem("imgly_lut_blueshadows", R.string.imgly_filter_name_lut_blueshadows));
        items.add(new FilterItem("imgly_lut_breeze", R.string.imgly_filter_name_lut_breeze));
        items.add(new FilterItem("imgly_lut_bw", R.string.imgly_filter_name_lut_bw));
        items.add(new FilterItem("imgly_lut_celsius", R.string.imgly_filter_name_lut_celsius));
        items.add(new FilterItem("imgly_lut_chest", R.string.imgly_filter_name_lut_chest));
        items.add(new FilterItem("imgly_lut_classic", R.string.imgly_filter_name_lut_classic));
        items.add(new FilterItem("imgly_lut_colorful", R.string.imgly_filter_name_lut_colorful));
        items.add(new FilterItem("imgly_lut_cool", R.string.imgly_filter_name_lut_cool));
        items.add(new FilterItem("imgly_lut_cottoncandy", R.string.imgly_filter_name_lut_cottoncandy));
        items.add(new FilterItem("imgly_lut_creamy", R.string.imgly_filter_name_lut_creamy));
        items.add(new FilterItem("imgly_lut_eighties", R.string.imgly_filter_name_lut_eighties));
        items.add(new FilterItem("imgly_lut_elder", R.string.imgly_filter_name_lut_elder));
        items.add(new FilterItem("imgly_lut_evening", R.string.imgly_filter_name_lut_evening));
        items.add(new FilterItem("imgly_lut_fall", R.string.imgly_filter_name_lut_fall));
        items.add(new FilterItem("imgly_lut_fixie", R.string.imgly_filter_name_lut_fixie));
        items.add(new FilterItem("imgly_lut_food", R.string.imgly_filter_name_lut_food));
        items.add(new FilterItem("imgly_lut_fridge", R.string.imgly_filter_name_lut_fridge));
        items.add(new FilterItem("imgly_lut_front", R.string.imgly_filter_name_lut_front));
        items.add(new FilterItem("imgly_lut_glam", R.string.imgly_filter_name_lut_glam));
        items.add(new FilterItem("imgly_lut_gobblin", R.string.imgly_filter_name_lut_gobblin));
        items.add(new FilterItem("imgly_lut_highcarb", R.string.imgly_filter_name_lut_highcarb));
        items.add(new FilterItem("imgly_lut_highcontrast", R.string.imgly_filter_name_lut_highcontrast));
        // Alphabetical order puts digits before letters, which is why k1, k2 and k6 precede
        // kdynamic and keen.
        items.add(new FilterItem("imgly_lut_k1", R.string.imgly_filter_name_lut_k1));
        items.add(new FilterItem("imgly_lut_k2", R.string.imgly_filter_name_lut_k2));
        items.add(new FilterItem("imgly_lut_k6", R.string.imgly_filter_name_lut_k6));
        items.add(new FilterItem("imgly_lut_kdynamic", R.string.imgly_filter_name_lut_kdynamic));
        items.add(new FilterItem("imgly_lut_keen", R.string.imgly_filter_name_lut_keen));
        items.add(new FilterItem("imgly_lut_lenin", R.string.imgly_filter_name_lut_lenin));
        items.add(new FilterItem("imgly_lut_litho", R.string.imgly_filter_name_lut_litho));
        items.add(new FilterItem("imgly_lut_lomo", R.string.imgly_filter_name_lut_lomo));
        // A shorter id sorts before a longer one that starts with it, so lomo comes before
        // lomo100, just as bleached comes before bleachedblue.
        items.add(new FilterItem("imgly_lut_lomo100", R.string.imgly_filter_name_lut_lomo100));
        items.add(new FilterItem("imgly_lut_lucid", R.string.imgly_filter_name_lut_lucid));
        items.add(new FilterItem("imgly_lut_mellow", R.string.imgly_filter_name_lut_mellow));
        items.add(new FilterItem("imgly_lut_neat", R.string.imgly_filter_name_lut_neat));
        items.add(new FilterItem("imgly_lut_nogreen", R.string.imgly_filter_name_lut_nogreen));
        items.add(new FilterItem("imgly_lut_orchid", R.string.imgly_filter_name_lut_orchid));
        items.add(new FilterItem("imgly_lut_pale", R.string.imgly_filter_name_lut_pale));
        items.add(new FilterItem("imgly_lut_pitched", R.string.imgly_filter_name_lut_pitched));
        items.add(new FilterItem("imgly_lut_plate", R.string.imgly_filter_name_lut_plate));
        items.add(new FilterItem("imgly_lut_pola669", R.string.imgly_filter_name_lut_pola669));
        // Character-by-character order puts pola669 before polasx, since the digit 6 sorts before
        // the letter s.
        items.add(new FilterItem("imgly_lut_polasx", R.string.imgly_filter_name_lut_polasx));
        items.add(new FilterItem("imgly_lut_pro400", R.string.imgly_filter_name_lut_pro400));
        items.add(new FilterItem("imgly_lut_quozi", R.string.imgly_filter_name_lut_quozi));
        items.add(new FilterItem("imgly_lut_sepiahigh", R.string.imgly_filter_name_lut_sepiahigh));
        // settled precedes seventies because t sorts before v at their third letter.
        items.add(new FilterItem("imgly_lut_settled", R.string.imgly_filter_name_lut_settled));
        items.add(new FilterItem("imgly_lut_seventies", R.string.imgly_filter_name_lut_seventies));
        items.add(new FilterItem("imgly_lut_sin", R.string.imgly_filter_name_lut_sin));
        items.add(new FilterItem("imgly_lut_soft", R.string.imgly_filter_name_lut_soft));
        items.add(new FilterItem("imgly_lut_steel", R.string.imgly_filter_name_lut_steel));
        items.add(new FilterItem("imgly_lut_summer", R.string.imgly_filter_name_lut_summer));
        items.add(new FilterItem("imgly_lut_sunset", R.string.imgly_filter_name_lut_sunset));
        items.add(new FilterItem("imgly_lut_tender", R.string.imgly_filter_name_lut_tender));
        items.add(new FilterItem("imgly_lut_texas", R.string.imgly_filter_name_lut_texas));
        items.add(new FilterItem("imgly_lut_twilight", R.string.imgly_filter_name_lut_twilight));
        items.add(new FilterItem("imgly_lut_winter", R.string.imgly_filter_name_lut_winter));
        // The method does no sorting, so an entry appears in the returned list exactly where its
        // add call stands, alphabetical or not.
        items.add(new FilterItem("imgly_lut_x400", R.string.imgly_filter_name_lut_x400));
        // The caller receives the ArrayList itself, not a read-only view.
        return items;
    }
}
