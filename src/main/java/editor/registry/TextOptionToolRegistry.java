/*
 * Maps the TextOptionToolPanel class to one TextOptionCalls instance in a public static map filled
 * once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;

public class TextOptionToolRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(TextOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.TextOptionCalls());
    }
}
