/*
 * Plays another app asking for an openable image through ACTION_GET_CONTENT. It checks that the
 * package manager resolves the request to the app's picker activity first, then launches that
 * activity with the request and grants the media permissions it asks for. It taps the first
 * clickable thumbnail and waits for the picker to finish. The result must be RESULT_OK with a uri
 * that the content resolver opens and that decodes as a bitmap 64 pixels wide.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidGetContentFromScreen;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Another app asks for a picture (ACTION_GET_CONTENT, image/*); the app's picker lists the gallery,
 * the user taps a picture and the result carries a uri that opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GetContentTest {

    @Test
    public void anotherAppGetsTheGalleryPictureThePickerReturns() throws Exception {
        Browse.galleryWithScreenshots("gert", "secret", Color.GREEN);

        // Another app asks the system for a picture; the manifest offers this app's picker.
        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        // Flags 0 ask for every activity that matches the action, type and category.
        List<ResolveInfo> pickers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(request, 0);
        // The app's picker must be the first match.
        assertEquals(AndroidGetContentFromScreen.class.getName(), pickers.get(0).activityInfo.name);
        // Makes the request explicit so that the activity built next receives the same intent
        // another app would send.
        request.setClassName(pickers.get(0).activityInfo.packageName, pickers.get(0).activityInfo.name);
        Activity picker = Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup().get();
        // The picker asks for the media permissions it lacks; the user allows them.
        ShadowActivity.PermissionsRequest asked = Ui.await(() -> shadowOf(picker).getLastRequestedPermission());
        System.out.println("asked: " + Arrays.toString(asked.requestedPermissions));
        shadowOf(picker.getApplication()).grantPermissions(asked.requestedPermissions);
        // PERMISSION_GRANTED is 0, so a fresh int array reports every requested permission as
        // granted.
        int[] granted = new int[asked.requestedPermissions.length];
        // The grant is reported back by hand so that the picker goes on to load the gallery.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        View thumbnail = Ui.await(() -> {
            MediaBaseThumbnailView found = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            // A thumbnail without a click listener is not ready to pick yet.
            return found != null && found.hasOnClickListeners() ? found : null;
        });
        System.out.println("picker: " + StartRunner.visibleTexts(picker) + " "
                + Browse.find(picker.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());
        thumbnail.performClick();

        // The picker sets its result and finishes once the tap is handled.
        Ui.await(() -> picker.isFinishing() ? Boolean.TRUE : null);
        Intent result = shadowOf(picker).getResultIntent();
        System.out.println("result: " + shadowOf(picker).getResultCode() + " " + result);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri picture = result.getData();
        assertNotNull(picture);
        try (InputStream in = picker.getContentResolver().openInputStream(picture)) {
            // decodeStream returns null for data it cannot decode, so this line also fails if the
            // uri does not open a real image.
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }
    }
}
