package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import app.media4.DeviceManager;
import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.ethiotelecom.androidsync.R;
import app.media4.LocalDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;

import java.awt.Color;
import java.io.File;

/**
 * The story SDK's storage monitor (StorageMountMonitor, one of DeviceManager's workers, started with the collage
 * editor): a memory card mounted while the editor is in the background (the system's MEDIA_MOUNTED broadcast) becomes
 * a removable device whose pictures the media scanner takes into the library (medialibrary.db); its removal
 * (MEDIA_REMOVED) drops the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StorageMountTest {

    @Test
    public void aMountedCardsPicturesEnterTheLibraryAndItsRemovalDropsTheCard() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("uma", "secret"), "collage", "active");
        Intent toCollage = Collage.pickTwo(Browse.galleryWithScreenshots("uma", "secret", Color.RED, Color.BLUE),
                R.id.menu_collage_layout);
        // the editor refuses to run with less than 500 KB free on the data partition: the app's data folder here
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        ActivityController<PhotoCollageActivity> editor = Robolectric.buildActivity(PhotoCollageActivity.class, toCollage).setup();
        Ui.await(() -> editor.get().getSupportFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof CollageEditorController && shown.isResumed()).findFirst().orElse(null));
        // the user leaves the editor for the home screen: its media scanner, held while the editor shows, goes on
        editor.pause().stop();
        Context app = RuntimeEnvironment.getApplication();
        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "extSdCard");
        File picture = new File(card, "DCIM/Camera/IMG_CARD.jpg");
        picture.getParentFile().mkdirs();

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        LocalDevice device = Ui.await(() -> {
            try {
                return DeviceManager.getInstance().getFileDeviceForPath(picture.getPath());
            } catch (Exception notYet) {
                return null;
            }
        });
        assertEquals(card, device.getFolder());
        assertEquals(2, device.getType()); // a removable volume

        // the system's media scanner enters the card's picture in MediaStore and tells its observers
        DeviceMedia.addCameraPicture(card, picture.getName(), CloudPictureTest.jpeg(Color.BLACK));
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        File db = app.getDatabasePath("medialibrary.db");
        String title = Ui.await(() -> {
            try (SQLiteDatabase library = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = library.rawQuery("SELECT TITLE FROM ZMEDIAITEM WHERE DEVICEID = ?",
                         new String[]{device.getDeviceId()})) {
                return rows.moveToNext() ? rows.getString(0) : null;
            } catch (RuntimeException notYet) {
                return null;
            }
        });
        assertEquals("IMG_CARD.jpg", title);

        // another volume whose name only begins with the card's goes away: the card stays
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File(card.getPath() + "2"))));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.getAllLoopers().stream().filter(looper -> looper.getThread().getName().equals("local_dev_dis"))
                .forEach(looper -> shadowOf(looper).idle());
        assertEquals(device, DeviceManager.getInstance().getDeviceByKey(device.getDeviceId()));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        Ui.await(() -> DeviceManager.getInstance().getDeviceByKey(device.getDeviceId()) == null ? card : null);
        assertNull(DeviceManager.getInstance().getFileDeviceForPath(picture.getPath()));
    }
}
