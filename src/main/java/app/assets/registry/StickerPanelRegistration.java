/*
 * A static initializer registers four sticker tools: selection, options, ink color and tint color.
 * Each id is paired with a panel class through UiState.D and a StickerLabels title through
 * UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionStickerInkToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionStickerTintToolPanel;
import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel;
import ly.img.android.pesdk.ui.panels.StickerToolPanel;
import stickerresources.StickerLabels;

final class StickerPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_sticker_selection", StickerToolPanel.class));
        UiState.E(new TitleData("imgly_tool_sticker_selection", StickerLabels.stickerSelectionTitle));

        UiState.D(new PanelData("imgly_tool_sticker_options", StickerOptionToolPanel.class));
        UiState.E(new TitleData("imgly_tool_sticker_options", StickerLabels.stickerOptionsTitle));

        // The ink and tint color panels both use StickerLabels.stickerColorTitle, so the two share
        // one title while keeping separate ids and panel classes.
        UiState.D(new PanelData("imgly_tool_sticker_ink_color", ColorOptionStickerInkToolPanel.class));
        UiState.E(new TitleData("imgly_tool_sticker_ink_color", StickerLabels.stickerColorTitle));

        UiState.D(new PanelData("imgly_tool_sticker_tint_color", ColorOptionStickerTintToolPanel.class));
        UiState.E(new TitleData("imgly_tool_sticker_tint_color", StickerLabels.stickerColorTitle));
    }

    /**
     * settings is unused; the class initialization that the first call triggers is what runs the
     * four registrations, once.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
