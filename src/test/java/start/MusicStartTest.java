package start;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.WaveformViewController;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Where the music starts: in the story editor (StoryTest's steps) the user records a narration
 * (NarrationTest's steps; the recording is 5 s long), taps the edit button of the chosen track, the narration, in the
 * music panel, taps a quarter of the way along its waveform (WaveformViewController, WaveformView) and Done: the
 * story's audio starts there (1.25 s). The device's recorder, extractor, decoder and player as Robolectric offers
 * them: a recorder that writes its recording (DeviceRecorder), an extractor that steps through it (PcmExtractor), a
 * decoder that passes its PCM through, its duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {NarrationTest.WindowSurfaceView.class, MusicStartTest.DeviceRecorder.class, MusicStartTest.PcmExtractor.class})
public class MusicStartTest {

    @Test
    public void aTapOnTheWaveformMovesTheStorysAudioStart() throws Exception {
        GalleryViewController player = StoryTest.openStoryEditor();
        NarrationTest.narrated(player);
        Object storyEditor = ReflectionHelpers.getField(player, "mPresenterPage");
        File track = Ui.await(() -> {
            Composition composition = ReflectionHelpers.getField(storyEditor, "mComposition");
            com.altarel.IMP.realtimes.compositor.TrackSection section = composition == null || composition.getNarrationTrack() == null ? null
                    : composition.getNarrationTrack().audioSectionAt(0);
            String path = section != null && section.getSourceType() == com.altarel.IMP.realtimes.compositor.TrackSection.SourceType.file ? section.getPath() : null;
            return path != null && new File(path).isFile() ? new File(path) : null;
        });
        recordingOnTheDevice(track);

        View row = (View) FeaturedTracksTest.markedInMusicPanel(player, player.getActivity().getString(ResourceIds2.narrationTitle)).getParent();
        Ui.<View>await(() -> row.findViewById(ResourceIds.idEditAudio).isShown() ? row.findViewById(ResourceIds.idEditAudio) : null)
                .performClick();
        FragmentActivity editor = (FragmentActivity) player.getActivity();
        WaveformViewController waveform = Ui.await(() -> {
            for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WaveformViewController && fragment.getView() != null
                        && ((WaveformViewController) fragment).getFileDuration() > 0) {
                    return (WaveformViewController) fragment;
                }
            }
            return null;
        });
        View wave = Ui.await(() -> {
            View view = waveform.getView().findViewById(ResourceIds.waveform_view);
            return view.getWidth() > 0 ? view : null;
        });
        tap(wave, wave.getWidth() / 4f);
        waveform.getView().findViewById(ResourceIds.positive_button).performClick();

        Theme theme = Ui.await(() -> {
            Theme story = ReflectionHelpers.callInstanceMethod(storyEditor, "getTheme");
            return story.getAudioStartTime() != 0 ? story : null;
        });
        System.out.println("audio start: " + theme.getAudioStartTime() + " ms of " + waveform.getFileDuration() + " us");
        // a quarter of the 5 s recording, in ms
        assertEquals(1250, theme.getAudioStartTime());
    }

    /** Robolectric's recorder, which writes its recording on stop as the device's does: 5 s of a 440 Hz tone, mono 16-bit PCM at 22050 Hz. */
    @org.robolectric.annotation.Implements(android.media.MediaRecorder.class)
    public static class DeviceRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        @Override
        protected void stop() {
            super.stop();
            java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(RATE * 5 * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < RATE * 5; i++) {
                pcm.putShort((short) (Math.sin(2 * Math.PI * 440 * i / RATE) * 16000));
            }
            try {
                Files.write(new File(getOutputPath()).toPath(), pcm.array());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(getOutputPath()), PCM, pcm.array());
        }
    }

    /**
     * Robolectric's MediaExtractor, stepping through a PCM track a buffer of 512 samples at a time as a device's
     * extractor does: advance() goes on to the next buffer whether or not the last one was read (Robolectric's moves
     * only by what was read, so counting a track's samples would never end).
     */
    @org.robolectric.annotation.Implements(android.media.MediaExtractor.class)
    public static class PcmExtractor extends ShadowFramedExtractor {
        private static final int FRAME = 1024;

        @Override
        protected int frame() {
            return FRAME;
        }

        @org.robolectric.annotation.Implementation
        @Override
        protected boolean advance() {
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            byte[] data = ReflectionHelpers.getField(((java.util.List<?>) ReflectionHelpers.getField(this, "tracks")).get(track), "sampleData");
            positions[track] += FRAME;
            return positions[track] < data.length;
        }

        @org.robolectric.annotation.Implementation
        @Override
        protected long getSampleTime() {
            int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
            return track < 0 ? -1 : positions[track] / 2 * 1_000_000L / RATE;
        }
    }

    private static final int RATE = 22050;
    private static final MediaFormat PCM = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, 1);

    /** The recording as the device's extractor, decoder and player read it: its mono PCM track, 5 s long, handed on by the decoder. */
    private static void recordingOnTheDevice(File recording) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> offset == 0 ? recording.getPath() : "asset:" + offset);
        DataSource source = DataSource.toDataSource(recording.getPath());
        ShadowMediaExtractor.addTrack(source, PCM, Files.readAllBytes(recording.toPath()));
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
