/*
 * Maps the StickerGlLayer class to one StickerLayerCalls instance in a public static map built
 * once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.StickerGlLayer;

public class StickerLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(StickerGlLayer.class, new ly.img.android.pesdk.backend.layer.StickerLayerCalls());
    }
}
