/*
 * Follows one picture from auto upload into a cloud folder. The test waits until the Screenshots
 * upload reaches the server, then creates the folder "Trips" by posting to the server directly, as
 * another client would. The preview's add-to-folders item starts the folder picker for a result;
 * the picker is built from that intent, "Trips" is chosen and confirmed, and its result is handed
 * back to the preview by hand. Finally the server's media listing for folder 2 is polled until it
 * holds exactly one id.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.ui.FoldersPickerScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;

import server.ProductServer;
import server.UploadEndpoints;

/** An uploaded picture opened in the item preview is added, through the folder picker, to a cloud folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AddToFolderTest {

    @Test
    public void anUploadedPictureIsAddedToThePickedFolder() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("erin", "secret", Color.RED);
        Activity main = Browse.activityOf(grid);
        // the auto upload of the Screenshots folder sends the picture; another client made the folder "Trips"
        Ui.await(() -> UploadEndpoints.uploadsOf("erin").isEmpty() ? null : Boolean.TRUE);
        // The validation key authorises the raw /sapi calls made straight to the server below.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("erin", "secret"));
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");

        FragmentActivity preview = Browse.preview(grid);
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        MenuItem add = Ui.await(() -> menu.findItem(R.id.menuid_fragment_add_to_folders));
        System.out.println("add to folders shown: " + add.isVisible());
        assertTrue(add.isVisible());
        menu.performIdentifierAction(R.id.menuid_fragment_add_to_folders, 0);

        // Intents that are not for FoldersPickerScreen are taken off the queue and ignored, until
        // the picker's intent comes up.
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(preview).getNextStartedActivityForResult();
            return next != null && FoldersPickerScreen.class.getName().equals(next.intent.getComponent().getClassName())
                    ? next : null;
        });
        System.out.println("picker: " + toPicker.intent);
        // The class is loaded from the intent's component name, so the activity built is the one
        // the preview asked for.
        Activity picker = Robolectric.buildActivity(
                Class.forName(toPicker.intent.getComponent().getClassName()).asSubclass(Activity.class),
                toPicker.intent).setup().get();
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(picker.getWindow().getDecorView(), "Trips")));
        // The picker shows " > Trips" once it has moved into that folder, and only then is the add
        // button pressed.
        Ui.await(() -> StartRunner.visibleTexts(picker).contains(" > Trips") ? picker : null);
        picker.findViewById(R.id.folders_picker_add_button).performClick();
        Intent result = Ui.await(() -> picker.isFinishing() ? shadowOf(picker).getResultIntent() : null);
        // Results are not passed between activities on their own here, so the picker's result
        // intent is delivered to the preview as RESULT_OK.
        shadowOf(preview).receiveResult(toPicker.intent, Activity.RESULT_OK, result);

        String trips = Ui.await(() -> {
            // The listing is polled until it contains an id, because the item reaches the server
            // some time after the result is delivered.
            String media = Browse.post("/sapi/media?action=get&folderid=2&validationkey=" + key, "{\"data\":{}}");
            return media.contains("\"id\":") ? media : null;
        });
        System.out.println("Trips on the server: " + trips);
        // Splitting on "id": gives one more piece than there are matches; for example, one match
        // gives two pieces, so the count is 1.
        assertEquals(1, trips.split("\"id\":").length - 1);
    }
}
