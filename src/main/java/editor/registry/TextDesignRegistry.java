/*
 * Maps three text design tool panel classes, including the legacy option panel, to one
 * CallRegistry instance each in a public static map filled at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.LegacyTextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignLayoutToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel;

public class TextDesignRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        // The legacy and current option panels are distinct keys, so each resolves only to its own
        // calls instance.
        modelsByType.put(LegacyTextDesignOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.LegacyTextDesignCalls());
        modelsByType.put(TextDesignLayoutToolPanel.class, new ly.img.android.pesdk.ui.panels.TextDesignLayoutCalls());
        modelsByType.put(TextDesignOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.TextDesignPanelCalls());
    }
}
