/*
 * Maps the StickerOptionToolPanel class to one StickerPanelCallbacks instance in a public static
 * map filled at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel;

public class StickerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(StickerOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.StickerPanelCallbacks());
    }
}
