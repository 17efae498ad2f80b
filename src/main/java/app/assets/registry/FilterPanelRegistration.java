/*
 * A static initializer pairs "imgly_tool_filter" with FilterToolPanel through UiState.D and with
 * FilterLabels.filterTitle through UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FilterToolPanel;
import filterresources.FilterLabels;

final class FilterPanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_filter", FilterToolPanel.class));
        UiState.E(new TitleData("imgly_tool_filter", FilterLabels.filterTitle));
    }

    /**
     * The body is empty; the first call initializes the class and so runs the registration above
     * exactly once.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
