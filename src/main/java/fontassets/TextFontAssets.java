/*
 * Builds the text tool's font choices as FontItem objects, each pairing a font asset id string
 * with a display name written as a literal string rather than a resource id. getAll makes a new
 * list on every call, so callers never share a list. The returned order is the order of the add
 * calls.
 */
package fontassets;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.ui.panels.item.FontItem;

/**
 * The fonts that the editor's text tool offers, as list items: one per font asset of
 * app.assets.registry.FontAssetRegistry, MoreFontAssetRegistry and ExtraFontAssetRegistry, in that
 * order, with the asset's id and a readable name made from it.
 */
public final class TextFontAssets {
    /**
     * Private so the class is never instantiated; getAll is its only entry point.
     */
    private TextFontAssets() {}

    /**
     * Returns 58 items, starting with Aleo Bold. The ids are plain strings that the compiler does
     * not check, so a typo still builds.
     */
    public static List<FontItem> getAll() {
        List<FontItem> items = new ArrayList<>();
        // The order follows the three registries in turn, not the alphabet, which is why Aleo Bold
        // is followed by Ostrich Sans Black.
        items.add(new FontItem("imgly_font_aleo_bold", "Aleo Bold"));
        items.add(new FontItem("imgly_font_ostrich_sans_black", "Ostrich Sans Black"));
        // Names are written by hand, not computed. Most drop imgly_font_ and capitalise the
        // underscore-separated words, so fira_sans_regular gives Fira Sans Regular, but this one
        // splits amaticsc into Amatic SC.
        items.add(new FontItem("imgly_font_amaticsc", "Amatic SC"));
        items.add(new FontItem("imgly_font_sancreek", "Sancreek"));
        items.add(new FontItem("imgly_font_kumar_one_outline", "Kumar One Outline"));
        items.add(new FontItem("imgly_font_fira_sans_regular", "Fira Sans Regular"));
        items.add(new FontItem("imgly_font_nixie_one", "Nixie One"));
        items.add(new FontItem("imgly_font_lobster", "Lobster"));
        items.add(new FontItem("imgly_font_molle", "Molle"));
        items.add(new FontItem("imgly_font_ostrich_sans_bold", "Ostrich Sans Bold"));
        items.add(new FontItem("imgly_font_oswald_semi_bold", "Oswald Semi Bold"));
        items.add(new FontItem("imgly_font_codystar", "Codystar"));
        items.add(new FontItem("imgly_font_poppins", "Poppins"));
        items.add(new FontItem("imgly_font_trash_hand", "Trash Hand"));
        // The id carries imgly_font_ twice. It is kept verbatim because the item's id is its
        // asset's id, so shortening it here alone would stop it matching.
        items.add(new FontItem("imgly_font_imgly_font_archivo_black", "Archivo Black"));
        items.add(new FontItem("imgly_font_carter_one", "Carter One"));
        items.add(new FontItem("imgly_font_krona_one", "Krona One"));
        items.add(new FontItem("imgly_font_monoton", "Monoton"));
        items.add(new FontItem("imgly_font_notable", "Notable"));
        items.add(new FontItem("imgly_font_palanquin_dark_semi_bold", "Palanquin Dark Semi Bold"));
        items.add(new FontItem("imgly_font_stint_ultra_expanded", "Stint Ultra Expanded"));
        items.add(new FontItem("imgly_font_yeseva_one", "Yeseva One"));
        // The name is in capitals, VT323, where the underscore pattern would give Vt323.
        items.add(new FontItem("imgly_font_vt323", "VT323"));
        items.add(new FontItem("imgly_font_bernier_regular", "Bernier Regular"));
        items.add(new FontItem("imgly_font_cheque_regular", "Cheque Regular"));
        items.add(new FontItem("imgly_font_gagalin_regular", "Gagalin Regular"));
        items.add(new FontItem("imgly_font_hagin_caps_thin", "Hagin Caps Thin"));
        items.add(new FontItem("imgly_font_nexa_script", "Nexa Script"));
        items.add(new FontItem("imgly_font_perfograma", "Perfograma"));
        items.add(new FontItem("imgly_font_abril_fatface_regular", "Abril Fatface Regular"));
        items.add(new FontItem("imgly_font_amberlight", "Amberlight"));
        items.add(new FontItem("imgly_font_handycheera_regular", "Handycheera Regular"));
        items.add(new FontItem("imgly_font_hello_sunshine", "Hello Sunshine"));
        // Hello Sunshine has three separate entries (plain, italic and marker), each with its own
        // asset id.
        items.add(new FontItem("imgly_font_hello_sunshine_italic", "Hello Sunshine Italic"));
        items.add(new FontItem("imgly_font_hello_sunshine_marker", "Hello Sunshine Marker"));
        items.add(new FontItem("imgly_font_montserrat_light", "Montserrat Light"));
        items.add(new FontItem("imgly_font_ostrich_sans_heavy", "Ostrich Sans Heavy"));
        items.add(new FontItem("imgly_font_roboto_black", "Roboto Black"));
        items.add(new FontItem("imgly_font_roboto_light", "Roboto Light"));
        items.add(new FontItem("imgly_font_petit_formal_script", "Petit Formal Script"));
        // The two Rasa weights are distinct entries: rasa_500 and rasa_regular, named Rasa 500 and
        // Rasa Regular.
        items.add(new FontItem("imgly_font_rasa_500", "Rasa 500"));
        items.add(new FontItem("imgly_font_rasa_regular", "Rasa Regular"));
        items.add(new FontItem("imgly_font_sue_ellen_francisco", "Sue Ellen Francisco"));
        items.add(new FontItem("imgly_font_ultra", "Ultra"));
        items.add(new FontItem("imgly_font_wolesbro", "Wolesbro"));
        items.add(new FontItem("imgly_font_panton_black_caps", "Panton Black Caps"));
        items.add(new FontItem("imgly_font_panton_light_caps", "Panton Light Caps"));
        items.add(new FontItem("imgly_font_summer_font_light", "Summer Font Light"));
        items.add(new FontItem("imgly_font_open_sans_bold", "Open Sans Bold"));
        items.add(new FontItem("imgly_font_bungee_inline", "Bungee Inline"));
        items.add(new FontItem("imgly_font_campton_bold", "Campton Bold"));
        items.add(new FontItem("imgly_font_galano_grotesque_bold", "Galano Grotesque Bold"));
        items.add(new FontItem("imgly_font_permanent_marker", "Permanent Marker"));
        items.add(new FontItem("imgly_font_roboto_black_italic", "Roboto Black Italic"));
        items.add(new FontItem("imgly_font_roboto_light_italic", "Roboto Light Italic"));
        items.add(new FontItem("imgly_font_intro_inline", "Intro Inline"));
        items.add(new FontItem("imgly_font_panton_black_italic_caps", "Panton Black Italic Caps"));
        items.add(new FontItem("imgly_font_panton_light_italic_caps", "Panton Light Italic Caps"));
        // The list is returned without sorting or removing duplicates, so each add call yields
        // exactly one item, in its place.
        return items;
    }
}
