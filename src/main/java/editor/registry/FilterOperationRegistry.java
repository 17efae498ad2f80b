/*
 * Maps the preview filter operation class and the video composition filter operation class to
 * separate CallRegistry instances, so the two filter classes resolve to different entries, all
 * filled at class initialization.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.operator.preview.GlFilterOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxFilterOperation;

public class FilterOperationRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(GlFilterOperation.class, new ly.img.android.pesdk.backend.operator.preview.FilterOperationCalls());
        modelsByType.put(RoxFilterOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxFilterCalls());
    }
}
