/*
 * Maps the TextDesignSpriteLayer class to a TransformLayerCalls instance; the single entry is put
 * in the static map at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.TextDesignSpriteLayer;
import ly.img.android.pesdk.backend.layer.TransformLayerCalls;

public class ExtraLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(TextDesignSpriteLayer.class, new TransformLayerCalls());
    }
}
