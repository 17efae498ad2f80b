/*
 * Registers a single CallRegistry instance for the ImageFilterViewHolder class in a public static
 * map populated once at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder;

public class ImageFilterRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(ImageFilterViewHolder.class, new ly.img.android.pesdk.ui.viewholder.$ImageFilterViewHolder_EventAccessor());
    }
}
