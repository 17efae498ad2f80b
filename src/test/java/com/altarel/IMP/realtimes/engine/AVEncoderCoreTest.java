/*
 * Registers pass-through AAC and AVC encoders with Robolectric's codec shadow, builds an encoder
 * core that writes to a cache file, and releases it without any drain. The test passes when
 * release returns within the timeout and a second core can then be built on that same file.
 */
package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

import start.ShadowSurfaceInputCodec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSurfaceInputCodec.class)
public class AVEncoderCoreTest {

    /** Neither final drain came (as when one fails): release still ends, and a new encoder can be made. */
    @Test
    public void aReleaseWithoutFinalDrainsEnds() throws Exception {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story.mp4");
        AVEncoderCore core = new AVEncoderCore(64, 64, 100_000, 30, 64_000, 44_100, 2, out);

        // Release runs on a daemon thread so that a hang lets the 15-second join expire and the
        // assertion fail, instead of blocking the whole test run.
        Thread release = new Thread(core::release);
        release.setDaemon(true);
        release.start();
        release.join(15_000);
        assertFalse(release.isAlive());
        new AVEncoderCore(64, 64, 100_000, 30, 64_000, 44_100, 2, out);
    }
}
