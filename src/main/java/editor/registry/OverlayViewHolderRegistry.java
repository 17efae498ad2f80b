/*
 * Registers a single CallRegistry instance for the OverlayViewHolder class in a public static map
 * populated once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder;

public class OverlayViewHolderRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(OverlayViewHolder.class, new ly.img.android.pesdk.ui.viewholder.$OverlayViewHolder_EventAccessor());
    }
}
