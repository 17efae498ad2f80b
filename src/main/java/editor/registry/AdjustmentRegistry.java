package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.operator.videocomposition.RoxAdjustOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxClarityOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSharpnessOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.j0_2;

/**
 * Three operation classes, each with its own instance built once at class load. Lookup matches the
 * exact Class object only.
 */
public class AdjustmentRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(RoxAdjustOperation.class, new ly.img.android.pesdk.backend.operator.rox.c_2());
        modelsByType.put(RoxClarityOperation.class, new ly.img.android.pesdk.backend.operator.rox.f_2());
        modelsByType.put(RoxSharpnessOperation.class, new j0_2());
    }
}
