/*
 * Maps three operation classes to one CallRegistry instance each, filled once by the static block
 * when the class is first initialized.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.operator.videocomposition.RoxAdjustOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxClarityOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSharpnessOperation;

public class AdjustmentRegistry {
    /**
     * Keys are Class objects compared by identity, so a lookup must use the exact registered
     * class; a subclass's Class finds nothing and get returns null.
     */
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(RoxAdjustOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxAdjustCalls());
        modelsByType.put(RoxClarityOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxClarityCalls());
        modelsByType.put(RoxSharpnessOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxSharpnessCalls());
    }
}
