package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.PaintGlLayer;
import ly.img.android.pesdk.backend.layer.b0_2;

/**
 * Maps one layer class to a shared instance, created once at class load.
 */
public class PaintLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(PaintGlLayer.class, new b0_2());
    }
}
