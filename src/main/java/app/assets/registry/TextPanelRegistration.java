/*
 * A static initializer registers five text tools: background color, foreground color, font,
 * options and the base text tool. Each id gets its panel class through UiState.D and its
 * TextLabels title through UiState.E.
 */
package app.assets.registry;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionTextBackgroundToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionTextForegroundToolPanel;
import ly.img.android.pesdk.ui.panels.TextFontOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextToolPanel;
import textresources.TextLabels;

final class TextPanelRegistration {

    static {
        // The background and foreground color panels both take TextLabels.textColorTitle, so they
        // share a title but keep distinct ids and panel classes.
        UiState.D(new PanelData("imgly_tool_text_background_color", ColorOptionTextBackgroundToolPanel.class));
        UiState.E(new TitleData("imgly_tool_text_background_color", TextLabels.textColorTitle));
        UiState.D(new PanelData("imgly_tool_text_foreground_color", ColorOptionTextForegroundToolPanel.class));
        UiState.E(new TitleData("imgly_tool_text_foreground_color", TextLabels.textColorTitle));

        UiState.D(new PanelData("imgly_tool_text_font", TextFontOptionToolPanel.class));
        UiState.E(new TitleData("imgly_tool_text_font", TextLabels.textFontTitle));

        UiState.D(new PanelData("imgly_tool_text_options", TextOptionToolPanel.class));
        UiState.E(new TitleData("imgly_tool_text_options", TextLabels.textOptionsTitle));

        // The base "imgly_tool_text" entry is registered last, after its option panels; all five
        // ids in this block are distinct.
        UiState.D(new PanelData("imgly_tool_text", TextToolPanel.class));
        UiState.E(new TitleData("imgly_tool_text", TextLabels.textTitle));
    }

    /**
     * Empty, and settings is unused; the first call initializes the class and runs all five
     * registrations once.
     */
    static void configure(SettingsHolderInterface settings) {
    }
}
