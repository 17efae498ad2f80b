package start;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec with an input surface, as a device encoder offers it: createInputSurface gives a Surface
 * (the frames drawn on it through EGL reach no codec here), and signalEndOfInputStream ends the stream as queuing an
 * empty end-of-stream buffer does.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceInputCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;

    private static final java.util.List<Surface> INPUT_SURFACES = new java.util.ArrayList<>();

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        synchronized (INPUT_SURFACES) {
            INPUT_SURFACES.add(surface);
        }
        return surface;
    }

    /** Whether an encoder has given its input surface (ExportFrames keeps what is drawn from then on). */
    static boolean encoding() {
        synchronized (INPUT_SURFACES) {
            return !INPUT_SURFACES.isEmpty();
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int index = codec.dequeueInputBuffer(0);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
