/*
 * A static initializer registers two tools. "imgly_tool_brush" goes with BrushToolPanel and
 * "imgly_tool_brush_color" with ColorOptionBrushToolPanel, each paired with its own BrushLabels
 * title through UiState.D and UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.BrushToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionBrushToolPanel;
import brushresources.BrushLabels;

final class BrushPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_brush", BrushToolPanel.class));
        UiState.E(new TitleData("imgly_tool_brush", BrushLabels.brushTitle));

        UiState.D(new PanelData("imgly_tool_brush_color", ColorOptionBrushToolPanel.class));
        UiState.E(new TitleData("imgly_tool_brush_color", BrushLabels.brushColorTitle));
    }

    /**
     * Runs nothing itself and ignores settings; the first call initializes the class, which runs
     * both registrations once.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
