package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.media4.VideoMetadataEditor;
import app.resources.ResourceIds;

import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ProgressDialogController;
import com.altarel.editor.TextInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Export a story to MP4: in the story editor (StoryTest's steps) the user presses Save, names the story in the name
 * dialog and confirms; the app's ShareController exports the story (StoryExportController, EncoderController, RTEncoder)
 * and the story's MP4 file lands in the app's asset cache. The device's encoders, extractor and the encoder's input
 * surface are Robolectric's (ShadowSurfaceInputCodec, ShadowFramedExtractor); the muxer writes what it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {ShadowSurfaceInputCodec.class, ShadowFramedExtractor.class,
        ShadowOpaqueBitmapCanvas.class})
public class StoryExportTest {

    @Test
    public void savedStoryIsExportedToAnMp4File() throws Exception {
        File movie = saved(editorReadyToExport());
        System.out.println("exported: " + movie);
        assertTrue(movie != null && movie.getName().startsWith("Story_") && movie.length() > 0);
    }

    /** The story's title written into an MP4 that has a title already: it stays one entry, the new one. */
    @Test
    public void titleReplacesTheFilesOwn() throws Exception {
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date(0));
        mvhd.setModificationTime(new Date(0));
        moov.addBox(mvhd);
        UserDataBox udta = new UserDataBox();
        MetaBox meta = new MetaBox();
        HandlerBox hdlr = new HandlerBox();
        hdlr.setHandlerType("mdir");
        meta.addBox(hdlr);
        AppleItemListBox ilst = new AppleItemListBox();
        AppleNameBox name = new AppleNameBox();
        name.setValue("Old title");
        ilst.addBox(name);
        meta.addBox(ilst);
        udta.addBox(meta);
        moov.addBox(udta);
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "titled.mp4");
        try (FileOutputStream out = new FileOutputStream(movie)) {
            moov.getBox(out.getChannel());
        }
        // the story SDK's state, as its editor sets it on opening
        com.altarel.IMP.ui.application.ApplicationState.getInstance().setApplication(RuntimeEnvironment.getApplication());
        RealTimesGroup story = new RealTimesGroup(new PropertyMap(), false);
        story.setTitle("Red and blue");
        File updated = new File(movie.getParentFile(), "updated.mp4");
        new VideoMetadataEditor(movie.getPath()).updateMetadata(story, new Date(), updated.getPath());
        try (IsoFile file = new IsoFile(updated.getPath())) {
            java.util.List<com.coremedia.iso.boxes.Box> names = VideoMetadataEditor.findBoxes(file, new String[]{"\u00a9nam"});
            assertEquals(1, names.size());
            assertEquals("Red and blue", ((AppleNameBox) names.get(0)).getValue());
        }
    }

    /**
     * Presses Save, names the story in the name dialog and confirms; waits for the export's progress dialog to open
     * and close (no encoder error) and returns the story's MP4 in the app's asset cache.
     */
    static File saved(GalleryViewController player) throws Exception {
        FragmentActivity editor = (FragmentActivity) player.getActivity();
        press(player, ResourceIds.playerSaveButton);
        TextInputDialog naming = Ui.await(() -> nameDialog(editor.getSupportFragmentManager()));
        View dialog = Ui.await(() -> naming.getView());
        ((EditText) dialog.findViewById(ResourceIds.inputField)).setText("Red and blue");
        dialog.findViewById(ResourceIds.confirmButton).performClick();
        Ui.await(() -> exporting(editor.getSupportFragmentManager()) ? editor : null);
        // the export itself: over 30 s on a loaded two-core machine
        Ui.await(() -> exporting(editor.getSupportFragmentManager()) ? null : editor, 120);
        return mp4In(new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets"));
    }

    /** StoryTest's story editor, its scenes composed, with the device's media parts (mediaCodecs) in place. */
    static GalleryViewController editorReadyToExport() throws Exception {
        GalleryViewController player = StoryTest.openStoryEditor();
        StoryTest.scenesTitle(player);
        mediaCodecs();
        return player;
    }

    /** Presses the editor's header button once it is shown and answers clicks. */
    static void press(GalleryViewController player, int buttonId) throws Exception {
        Ui.<View>await(() -> {
            View button = player.getView().findViewById(buttonId);
            return button.isShown() && button.hasOnClickListeners() ? button : null;
        }).performClick();
    }

    private static TextInputDialog nameDialog(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof TextInputDialog && fragment.getView() != null) {
                return (TextInputDialog) fragment;
            }
            TextInputDialog found = nameDialog(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The device's media parts as Robolectric offers them: the bundled silent track's AAC frames for the extractor, and
     * AAC/H.264 codecs that pass their buffers through (the muxer writes what the encoders give it).
     */
    static void mediaCodecs() throws Exception {
        android.content.res.AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd("no_audio.m4a");
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        android.media.MediaFormat aac = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        org.robolectric.shadows.util.DataSource silence = org.robolectric.shadows.util.DataSource.toDataSource(
                track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(silence, aac, new byte[431 * 4]);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(silence, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        org.robolectric.shadows.ShadowMediaCodec.CodecConfig passThrough = new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        org.robolectric.shadows.ShadowMediaCodec.addDecoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
    }

    private static boolean exporting(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ProgressDialogController || fragment instanceof OptionDialogController) {
                return true;
            }
        }
        return false;
    }

    static File mp4In(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? mp4In(files[i]) : files[i].getName().endsWith(".mp4") && files[i].length() > 0 ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
