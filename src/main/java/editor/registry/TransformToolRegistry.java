/*
 * Maps the TransformToolPanel class to one TransformPanelCalls instance in a public static map
 * filled once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.TransformToolPanel;

public class TransformToolRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(TransformToolPanel.class, new ly.img.android.pesdk.ui.panels.TransformPanelCalls());
    }
}
