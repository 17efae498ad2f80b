/*
 * A static initializer registers the sprite duration tool. "imgly_tool_sprite_duration" goes with
 * SpriteDurationToolPanel, imported from its own package, through UiState.D and with
 * SpriteDurationLabels.spriteDurationTitle through UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;
import spriteduration.SpriteDurationLabels;

final class SpriteDurationPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_sprite_duration", SpriteDurationToolPanel.class));
        UiState.E(new TitleData("imgly_tool_sprite_duration", SpriteDurationLabels.spriteDurationTitle));
    }

    /**
     * The body is empty; only the first call matters, because it initializes the class and runs
     * the static block.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
