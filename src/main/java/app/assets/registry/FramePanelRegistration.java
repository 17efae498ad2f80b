/*
 * A static initializer registers two frame tools, and the names cross over: "imgly_tool_frame"
 * goes to FrameOptionToolPanel, while "imgly_tool_frame_replacement" goes to FrameToolPanel. Each
 * gets its own FrameLabels title through UiState.D and UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;
import frameresources.FrameLabels;

final class FramePanelRegistration {

    static {
        UiState.D(new PanelData("imgly_tool_frame", FrameOptionToolPanel.class));
        UiState.E(new TitleData("imgly_tool_frame", FrameLabels.frameTitle));
        UiState.D(new PanelData("imgly_tool_frame_replacement", FrameToolPanel.class));
        UiState.E(new TitleData("imgly_tool_frame_replacement", FrameLabels.frameReplacementTitle));
    }

    /**
     * Nothing in the body; calling it the first time is what runs the static block.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
