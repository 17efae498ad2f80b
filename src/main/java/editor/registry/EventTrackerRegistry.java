/*
 * Registers one PhotoEditCallRegistry instance under the CustomEventTracker class in a public
 * static map filled once when the class initializes.
 */
package editor.registry;

import com.gallavio.photoedit.CustomEventTracker;
import com.gallavio.photoedit.PhotoEditCallRegistry;

import java.util.HashMap;

public class EventTrackerRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(CustomEventTracker.class, new PhotoEditCallRegistry());
    }
}
