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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.realtimes.RealTimesSDK;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;

import uk.co.markormesher.android_fab.FloatingActionButton;
import server.ProductServer;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 1 of the story part: in the gallery the user (collage feature active) picks two device pictures for a collage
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
        behindTheKeyCheck();
        // a camera picture too: the SDK's first (flash) scan takes the camera folder's pictures into its media library
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/IMG_0001.jpg");
        DeviceMedia.addCameraPicture("Beach.jpg", java.nio.file.Files.readAllBytes(shot.toPath()));

        // The gallery's "+" button, its "Collage" entry (the collage multiselect), two pictures, then "Next"
        FloatingActionButton plus = ((AndroidMainScreen) main).getFloatingActionButton();
        Ui.await(() -> plus.isShown() && plus.hasOnClickListeners() ? plus : null).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() instanceof BottomSheetDialog && Browse.latestDialog().isShowing()
                ? Browse.latestDialog() : null);
        View collageEntry = sheet.findViewById(R.id.menu_collage_layout);
        assertEquals(View.VISIBLE, collageEntry.getVisibility());
        collageEntry.performClick();
        AndroidFullSourceViewController gallery = Ui.await(() -> controllerOf(main.getSupportFragmentManager()));
        Ui.await(() -> gallery.getActionMode());
        List<MediaBaseThumbnailView> thumbnails = Ui.await(() -> {
            List<MediaBaseThumbnailView> found = thumbnails(grid);
            return found.size() >= 2 && found.get(0).hasOnClickListeners() && found.get(1).hasOnClickListeners() ? found : null;
        });
        thumbnails.get(0).performClick();
        thumbnails.get(1).performClick();
        Ui.await(() -> gallery.getSelectedIds().size() == 2 ? gallery : null);
        System.out.println("picked: " + gallery.getSelectedIds());
        Ui.<View>await(() -> main.findViewById(R.id.menuid_fab_multiselect_next)).performClick();

        Intent toCollage = Ui.await(() -> shadowOf(main).getNextStartedActivity());
        System.out.println("collage: " + toCollage);
        assertEquals(PhotoCollageActivity.class.getName(), toCollage.getComponent().getClassName());
        // The device's data partition (the editor refuses to run with less than 500 KB free on it): the app's data folder here
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        Activity editor = Robolectric.buildActivity(PhotoCollageActivity.class, toCollage).setup().get();
        CollageEditorController collageEditor = Ui.await(() -> {
            for (Fragment fragment : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CollageEditorController && fragment.getView() != null && fragment.isResumed()) {
                    return (CollageEditorController) fragment;
                }
            }
            return null;
        });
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

    private static AndroidFullSourceViewController controllerOf(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof AndroidFullSourceView && fragment.isResumed()
                    && ((AndroidFullSourceView) fragment).getController() instanceof AndroidFullSourceViewController) {
                return (AndroidFullSourceViewController) ((AndroidFullSourceView) fragment).getController();
            }
            AndroidFullSourceViewController found = controllerOf(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<MediaBaseThumbnailView> thumbnails(View view) {
        List<MediaBaseThumbnailView> found = new ArrayList<>();
        if (view instanceof MediaBaseThumbnailView) {
            found.add((MediaBaseThumbnailView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found.addAll(thumbnails(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
