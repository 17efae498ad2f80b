// Stand-in for the IMG.LY SDK's event accessor of GLSurfaceView (ly.img.android.opengl.egl.$GLSurfaceView_EventAccessor), which is not served:
// pauses the surface's rendering with the editor and resumes it.
package ly.img.android.opengl.egl;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.CallRegistry;
import ly.img.android.pesdk.backend.model.EditorContext;

public class $GLSurfaceView_EventAccessor implements CallRegistry {
    private static final TreeMap<String, EventCall> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> mainThreadCalls = new TreeMap<>();
    private static final TreeMap<String, EventCall> workerThreadCalls = new TreeMap<>();
    private static final EventCall initCall = (context, target, sync) -> {
    };

    static {
        mainThreadCalls.put("EditorShowState.PAUSE", $GLSurfaceView_EventAccessor::onPause);
        mainThreadCalls.put("EditorShowState.RESUME", $GLSurfaceView_EventAccessor::onResume);
    }

    private static void onPause(EditorContext context, Object target, boolean sync) {
        ((GLSurfaceView) target).onPause();
    }

    private static void onResume(EditorContext context, Object target, boolean sync) {
        ((GLSurfaceView) target).onResume();
    }

    @NonNull
    @Override
    public EventCall getInitCall() {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, EventCall> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
