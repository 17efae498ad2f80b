/*
 * Writes a file with text and a zero-byte file into the public Pictures directory of a signed-in
 * user, then opens the save-to screen through the controller's connection provider and follows to
 * the activity it starts. Both files must appear in its file list.
 */
package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The save-to folder browser lists an empty file of the folder beside the others. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SaveToEmptyFileTest {

    @Test
    public void anEmptyFileIsListed() throws Exception {
        Activity main = SignedIn.mainScreen("gina", "secret");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Files.write(new File(pictures, "full.txt").toPath(), "some text".getBytes());
        // createNewFile leaves the file zero bytes long.
        new File(pictures, "empty.txt").createNewFile();
        Bundle gallery = new Bundle();
        gallery.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.SAVE_TO_SCREEN_ID, gallery);
        Activity saveTo = LabelsTest.follow(main);
        ListView list = saveTo.findViewById(R.id.filebrowser_list);
        // Waiting for the non-empty file first ensures the list has loaded, so a missing empty
        // file fails the assertion rather than a slow load.
        Ui.await(() -> Ui.withText(list, "full.txt"));
        System.out.println("save to: " + StartRunner.visibleTexts(saveTo));
        assertNotNull(Ui.withText(list, "empty.txt"));
    }
}
