/*
 * Maps the EditorActivity class and the MenuToolPanel class to their own CallRegistry instances in
 * a public static map filled once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.activity.EditorActivity;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;

public class EditorActivityRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(EditorActivity.class, new ly.img.android.pesdk.ui.activity.EditorStateCalls());
        modelsByType.put(MenuToolPanel.class, new ly.img.android.pesdk.ui.panels.MenuPanelCalls());
    }
}
