/*
 * Maps the FrameGlLayer class and the FrameSettings class to one CallRegistry instance each; the
 * map is created and filled during class initialization, before any outside access.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.FrameGlLayer;
import ly.img.android.pesdk.backend.model.state.FrameSettings;

public class FrameLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(FrameGlLayer.class, new ly.img.android.pesdk.backend.layer.FrameLayerCalls());
        modelsByType.put(FrameSettings.class, new ly.img.android.pesdk.backend.model.state.FrameSettingsState());
    }
}
