/*
 * Maps the focus UI layer class and the focus video composition operation class to their own
 * CallRegistry instances in a public static map that the static block fills once.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.FocusUILayer;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxFocusOperation;

public class FocusLayerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(FocusUILayer.class, new ly.img.android.pesdk.backend.layer.FocusLayerCalls());
        modelsByType.put(RoxFocusOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxFocusCalls());
    }
}
