package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;


import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.realtimes.RealTimesSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;

import server.ProductServer;

import java.awt.Color;
import java.io.File;

/**
 * In the gallery the user (collage feature active) picks two device pictures for a collage
 * (the gallery's "+" button, its "Collage" entry, the pictures, then "Next": playCollage); the app's CollageLauncher
 * hands them to the SDK's PhotoCollageViewer, which opens PhotoCollageActivity with CollageEditorController (its start
 * scans the device into the SDK's media library: the flash scan takes the camera folder's pictures, which its "add photos"
 * picker lists and adds to the collage); "Done" exports
 * the collage (CollageExporter), the close button hands it back, and the app saves it to the device's pictures (MediaStore).
 *
 * The SDK's key check stays in force: RealTimesSDK.validateKey refuses every key here (DeviceCryptoProvider), and no
 * key is made. The test begins behind that check: it sets up the SDK as a passed check leaves it; the rest is the
 * app's own path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CollageTest {

    @Test
    public void twoPicturesMakeACollageInThePictures() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("cora", "secret"), "collage", "active");
        RecyclerView grid = Browse.galleryWithScreenshots("cora", "secret", Color.RED, Color.BLUE);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        // a camera picture too: the SDK's first (flash) scan takes the camera folder's pictures into its media library
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/IMG_0001.jpg");
        DeviceMedia.addCameraPicture("Beach.jpg", java.nio.file.Files.readAllBytes(shot.toPath()));
        CollageEditorController collageEditor = Collage.openEditor(grid);
        Activity editor = collageEditor.requireActivity();
        Intent toCollage = editor.getIntent();
        // the media library holds the camera picture: the collage editor's "add photos" picker lists it; picked, it joins the collage
        collageEditor.getView().findViewById(ResourceIds.addPhotosButton).performClick();
        Dialog pickerDialog = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing()
                && Ui.withText(Browse.latestDialog().getWindow().getDecorView(), "Beach.jpg") != null ? Browse.latestDialog() : null);
        View beach = Ui.withText(pickerDialog.getWindow().getDecorView(), "Beach.jpg");
        ListView picker = (ListView) beach.getParent();
        picker.performItemClick(beach, picker.getPositionForView(beach), picker.getItemIdAtPosition(picker.getPositionForView(beach)));
        Ui.withText(pickerDialog.getWindow().getDecorView(), "OK").performClick();
        PhotoCollage collage = ReflectionHelpers.getField(collageEditor, "collage");
        Ui.await(() -> collage.getItems().size() == 3 ? collage : null);
        System.out.println("collage items: " + collage.getItems().size());
        View done = collageEditor.getView().findViewById(ResourceIds.doneButton);
        System.out.println("editor: " + StartRunner.visibleTexts(editor));
        done.performClick();
        // the editor's export: the collage picture in the SDK's collage folder
        File cache = app.media4.AppConfigHolder.getAppConfig().getCollageExportDirectory();
        File exported = Ui.await(() -> {
            File[] files = cache.listFiles(file -> file.isFile() && file.length() > 0);
            return files != null && files.length > 0 ? files[0] : null;
        });
        System.out.println("exported: " + exported + " " + exported.length());
        // the editor's "saving" progress goes away once the export is done
        Ui.await(() -> Browse.latestDialog() instanceof android.app.ProgressDialog && !Browse.latestDialog().isShowing() ? exported : null);
        collageEditor.getView().findViewById(ResourceIds.closeButton).performClick();
        Intent result = Ui.await(() -> editor.isFinishing() ? shadowOf(editor).getResultIntent() : null);
        System.out.println("result: " + shadowOf(editor).getResultCode() + " " + result.getExtras());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(main).receiveResult(toCollage, Activity.RESULT_OK, result);
        // the app saves the collage to the device's pictures (MediaStore), where the gallery finds it
        String saved = Ui.await(() -> {
            try (android.database.Cursor rows = main.getContentResolver().query(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                while (rows != null && rows.moveToNext()) {
                    String name = rows.getString(rows.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
                    if (name != null && name.startsWith("Collage")) {
                        return name;
                    }
                }
            }
            return null;
        });
        System.out.println("saved: " + saved);
        assertTrue(saved.startsWith("Collage"));
        // the saved record takes the collage picture as its thumbnail and preview, so the picture stays
        String savedText = new com.gallavio.android.AndroidLocalization(main).getString("collage_saved_snackbar_message");
        Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), savedText));
        Thread.sleep(1000);
        assertTrue(exported.exists());
    }

    /**
     * The SDK as a passed key check leaves it (the check itself refuses here, and no key is made): the instance that
     * RealTimesSDK's constructor builds, its lifecycle callbacks and application registered, with a ready provider.
     */
    static void behindTheKeyCheck() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        RealTimesSDK sdk = (RealTimesSDK) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(RealTimesSDK.class);
        ReflectionHelpers.setField(sdk, "sdkCore", ReflectionHelpers.callConstructor(Class.forName("app.media4.DefaultPolicy")));
        app.registerActivityLifecycleCallbacks(sdk);
        com.altarel.IMP.ui.application.ApplicationState.getInstance().setApplication(app);
        ReflectionHelpers.setStaticField(RealTimesSDK.class, "mInstance", sdk);
        assertTrue(RealTimesSDK.isInitialized());
    }
}
