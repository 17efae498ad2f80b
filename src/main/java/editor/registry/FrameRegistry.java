/*
 * Maps the two frame tool panel classes, FrameOptionToolPanel and FrameToolPanel, to separate
 * CallRegistry instances in a public static map filled by the static initializer.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;

public class FrameRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(FrameOptionToolPanel.class, new ly.img.android.pesdk.ui.panels.FrameOptionCalls());
        modelsByType.put(FrameToolPanel.class, new ly.img.android.pesdk.ui.panels.FrameToolCalls());
    }
}
