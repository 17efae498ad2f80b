/*
 * Maps the PaintGlLayer class to one PaintLayerCalls instance in a static map filled at class
 * initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.PaintGlLayer;

public class PaintLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(PaintGlLayer.class, new ly.img.android.pesdk.backend.layer.PaintLayerCalls());
    }
}
