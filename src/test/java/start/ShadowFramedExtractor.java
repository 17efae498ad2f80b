package start;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Robolectric's MediaExtractor, read a frame at a time as a device's extractor reads an AAC track: each sample is one
 * 4-byte frame of the bundled silent track, 1024 samples at 44.1 kHz apart in time.
 */
@Implements(MediaExtractor.class)
public class ShadowFramedExtractor extends ShadowMediaExtractor {

    private static final int FRAME = 4;

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        ByteBuffer frame = ByteBuffer.allocate(frame());
        int read = super.readSampleData(frame, 0);
        if (read > 0) {
            buffer.position(offset);
            frame.flip();
            buffer.put(frame);
        }
        return read;
    }

    /** The bytes of one sample. */
    protected int frame() {
        return FRAME;
    }

    @Implementation
    protected long getSampleTime() {
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        return track < 0 ? -1 : positions[track] / FRAME * 1024L * 1_000_000L / 44100;
    }
}
