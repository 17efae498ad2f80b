package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.resources.ResourceIds;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.InputStream;

/**
 * Sharing from the story SDK: in the collage editor the user presses "Share"; the editor renders the collage
 * (CollageShareController), and ShareController hands the picture to MediaShareHelper, which opens the share chooser
 * with the picture as a content:// uri of the SDK's FileProvider (RTFileProvider), readable by the receiving app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ShareCollageTest {

    @Test
    public void shareOpensTheChooserWithTheCollagePicture() throws Exception {
        CollageEditorController editor = Collage.openEditor("sara", "secret", Color.RED, Color.BLUE);
        android.app.Application app = RuntimeEnvironment.getApplication();
        editor.getView().findViewById(ResourceIds.shareButton).performClick();
        Intent chooser = Ui.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share: " + send + " " + send.getExtras());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        assertEquals(app.getPackageName() + ".RTFileProvider", picture.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(picture)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            System.out.println("shared picture: " + picture + " " + shared.getWidth() + "x" + shared.getHeight());
            assertTrue(shared.getWidth() > 0 && shared.getHeight() > 0);
        }
    }
}
