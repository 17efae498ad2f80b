/*
 * Pairs the id "imgly_tool_adjustment" with AdjustmentToolPanel through UiState.D and with its
 * title label through UiState.E, all inside a static initializer.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel;
import adjustmentresources.AdjustmentLabels;

final class AdjustmentPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_adjustment", AdjustmentToolPanel.class));
        UiState.E(new TitleData("imgly_tool_adjustment", AdjustmentLabels.adjustmentTitle));
    }

    /**
     * The body is empty and settings is ignored, but the first call initializes the class and so
     * runs the static block above once.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
