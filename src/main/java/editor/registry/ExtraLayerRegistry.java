package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.i0_2;
import ly.img.android.pesdk.backend.layer.u0_2;

/**
 * Maps one class to a shared instance, created once at class load.
 */
public class ExtraLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(u0_2.class, new i0_2());
    }
}
