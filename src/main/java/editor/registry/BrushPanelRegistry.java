/*
 * Registers a single BrushToolPanelCalls instance under the BrushToolPanel class in a static map
 * filled at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.BrushToolPanel;

public class BrushPanelRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(BrushToolPanel.class, new ly.img.android.pesdk.ui.panels.BrushToolPanelCalls());
    }
}
