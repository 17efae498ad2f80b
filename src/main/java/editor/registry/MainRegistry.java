package editor.registry;

import java.util.HashMap;

import ly.img.android.opengl.egl.GLSurfaceView;
import ly.img.android.pesdk.backend.layer.TransformUILayer;
import ly.img.android.pesdk.backend.layer.base.GlLayerBase;
import ly.img.android.pesdk.backend.layer.r0_2;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.k0_2;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxCropMaskOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxLayerCombineOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxScreenOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxWatermarkOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.a0_2;
import ly.img.android.pesdk.backend.operator.videocomposition.d0_2;
import ly.img.android.pesdk.backend.operator.videocomposition.d1_2;
import ly.img.android.pesdk.backend.operator.videocomposition.g0_2;
import ly.img.android.pesdk.backend.views.GlGround;

/**
 * Holds one instance per key, all created once when this class loads. Lookup matches the exact
 * Class object. GlLayerBase and its related base class therefore need separate entries, and a
 * subclass finds nothing unless it is registered itself. Keys here are all distinct. A repeated
 * key would keep only the later instance. HashMap iteration order is unrelated to the order of
 * these puts. Because the field is public and not final, reassigning it drops every entry
 * registered here.
 */
public class MainRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(GLSurfaceView.class, new ly.img.android.opengl.egl.d_2());
        modelsByType.put(TransformUILayer.class, new r0_2());
        modelsByType.put(GlLayerBase.class, new ly.img.android.pesdk.backend.layer.base.c_2());
        modelsByType.put(ly.img.android.pesdk.backend.layer.base.j_2.class, new ly.img.android.pesdk.backend.layer.base.f_2());
        modelsByType.put(EditorShowState.class, new ly.img.android.pesdk.backend.model.state.h_2());
        modelsByType.put(HistoryState.class, new ly.img.android.pesdk.backend.model.state.n());
        modelsByType.put(LayerListSettings.class, new ly.img.android.pesdk.backend.model.state.q_2());
        modelsByType.put(LoadState.class, new ly.img.android.pesdk.backend.model.state.u_2());
        modelsByType.put(TransformSettings.class, new ly.img.android.pesdk.backend.model.state.x_2());
        modelsByType.put(VideoState.class, new k0_2());
        modelsByType.put(RoxCropMaskOperation.class, new ly.img.android.pesdk.backend.operator.rox.j_2());
        modelsByType.put(RoxLayerCombineOperation.class, new a0_2());
        modelsByType.put(RoxLoadOperation.class, new d0_2());
        modelsByType.put(RoxScreenOperation.class, new g0_2());
        modelsByType.put(RoxWatermarkOperation.class, new d1_2());
        modelsByType.put(GlGround.class, new ly.img.android.pesdk.backend.views.o_2());
        modelsByType.put(ly.img.android.pesdk.backend.views.abstracts.j_2.class,
                new ly.img.android.pesdk.backend.views.abstracts.c_2());
    }
}
