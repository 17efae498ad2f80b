/*
 * Builds a public static map from the AdjustmentToolPanel class to one AdjustmentPanelCalls
 * instance, filled once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel;

public class AdjustmentPanelRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(AdjustmentToolPanel.class, new ly.img.android.pesdk.ui.panels.AdjustmentPanelCalls());
    }
}
