package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import app.resources.ResourceIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Share a story: in the story editor (StoryExportTest's steps) the user presses Share; ShareController exports the
 * story to MP4 (StoryExportController) and hands the file to another app (MediaShareHelper: a share chooser whose send
 * intent streams the file through the SDK's RTFileProvider).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = {ShadowSurfaceInputCodec.class, ShadowFramedExtractor.class,
        ShadowOpaqueBitmapCanvas.class})
public class ShareStoryTest {

    @Test
    public void sharedStoryHandsItsMp4ToAnotherApp() throws Exception {
        GalleryViewController player = StoryExportTest.editorReadyToExport();
        StoryExportTest.press(player, ResourceIds.playerShareButton);
        Intent chooser = Ui.started(started -> Intent.ACTION_CHOOSER.equals(started.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File movie = StoryExportTest.mp4In(new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets"));
        System.out.println("shared: " + share + " " + stream + " " + movie);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(movie.toPath()), in.readAllBytes());
        }
    }
}
