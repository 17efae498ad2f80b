/*
 * Holds the largest class-to-CallRegistry map of these registries: seventeen entries covering the
 * GL surface view, layer base classes, editor state classes, video composition operations, the
 * ground view and the Resumable type. The static block runs once at class initialization, so every
 * entry is in place before any code reads modelsByType, and each put creates a new CallRegistry
 * instance that the map then holds.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.opengl.egl.GLSurfaceView;
import ly.img.android.pesdk.backend.layer.TransformUILayer;
import ly.img.android.pesdk.backend.layer.base.GlLayerBase;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxCropMaskOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxScreenOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxWatermarkOperation;
import ly.img.android.pesdk.backend.views.GlGround;

public class MainRegistry {
    /**
     * HashMap lookups on Class keys use identity, so a get for a subclass of GlLayerBase or
     * ChunkLayerBase returns null unless that exact class was put; any matching by supertype has
     * to be done by the caller.
     */
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(GLSurfaceView.class, new ly.img.android.opengl.egl.$GLSurfaceView_EventAccessor());
        modelsByType.put(TransformUILayer.class, new ly.img.android.pesdk.backend.layer.TransformUiLayerCalls());
        // GlLayerBase and ChunkLayerBase are separate keys with separate values, so each is found
        // only by its own Class object.
        modelsByType.put(GlLayerBase.class, new ly.img.android.pesdk.backend.layer.base.TransformLayerCalls());
        modelsByType.put(ly.img.android.pesdk.backend.layer.base.ChunkLayerBase.class, new ly.img.android.pesdk.backend.layer.base.ShowStateLayerCalls());
        modelsByType.put(EditorShowState.class, new ly.img.android.pesdk.backend.model.state.TransformEditorState());
        modelsByType.put(HistoryState.class, new ly.img.android.pesdk.backend.model.state.HistoryStateHandler());
        modelsByType.put(LayerListSettings.class, new ly.img.android.pesdk.backend.model.state.LayerListSettingsState());
        modelsByType.put(LoadState.class, new ly.img.android.pesdk.backend.model.state.LoadStateHandler());
        modelsByType.put(TransformSettings.class, new ly.img.android.pesdk.backend.model.state.TransformSettingsState());
        modelsByType.put(VideoState.class, new ly.img.android.pesdk.backend.model.state.VideoStateHandler());
        modelsByType.put(RoxCropMaskOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxCropMaskCalls());
        modelsByType.put(RoxLayerCombineOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxLayerCombineCalls());
        modelsByType.put(RoxLoadOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxLoadCalls());
        modelsByType.put(RoxScreenOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxScreenCalls());
        modelsByType.put(RoxWatermarkOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.RoxWatermarkCalls());
        modelsByType.put(GlGround.class, new ly.img.android.pesdk.backend.views.GroundEventCalls());
        // The Resumable key is written fully qualified, like ChunkLayerBase above; it is the last
        // of the seventeen puts, and since all keys differ no put overwrites another.
        modelsByType.put(ly.img.android.pesdk.backend.views.abstracts.Resumable.class,
                new ly.img.android.pesdk.backend.views.abstracts.ShowStateResumeCalls());
    }
}
