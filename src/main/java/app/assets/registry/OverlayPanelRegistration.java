/*
 * One registration inside a static initializer: "imgly_tool_overlay" goes to OverlayToolPanel
 * through UiState.D and to OverlayLabels.overlayTitle through UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.OverlayToolPanel;
import overlayresources.OverlayLabels;

final class OverlayPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_overlay", OverlayToolPanel.class));
        UiState.E(new TitleData("imgly_tool_overlay", OverlayLabels.overlayTitle));
    }

    /**
     * settings is ignored; the first call forces class initialization, which runs the block above
     * once per class loader.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
