package ly.img.android.pesdk.ui.model.state;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;

/**
 * The editor's known tools: each tool id with its panel and its title, registered once by the asset
 * registrations; and which tool is open now.
 */
public class UiState extends ImglyState {
    private static final Map<String, PanelData> panels = new HashMap<>();
    private static final Map<String, TitleData> titles = new HashMap<>();

    /** Registers the panel of a tool under its id. */
    public static synchronized void D(PanelData panelData) {
        panels.put(panelData.getId(), panelData);
    }

    /** Registers the title of a tool under its id. */
    public static synchronized void E(TitleData titleData) {
        titles.put(titleData.getId(), titleData);
    }

    @Nullable
    public static synchronized PanelData getPanelData(String toolId) {
        return panels.get(toolId);
    }

    @Nullable
    public static synchronized TitleData getTitleData(String toolId) {
        return titles.get(toolId);
    }

    /** The tool open now, the top of the menu's tool stack; null while none is. */
    @Nullable
    public PanelData F() {
        UiStateMenu menu = getState(UiStateMenu.class);
        return menu.getToolStack().isEmpty() ? null : menu.currentPanelData();
    }
}
