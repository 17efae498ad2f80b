package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.client.controller.Controller;
import com.gallavio.storage.LocalItemHandler;

import java.awt.Color;
import java.io.File;

import app.mediametadata.MediaMetadataUtils;

/**
 * The plans part's device picture: a real small JPEG in the device's camera folder and media store,
 * put in the gallery by the app's own import of local items (LocalItemHandler, as the media import
 * does for each new item; the import after login found none here, see the report).
 */
final class CameraPicture {

    private static DeviceMedia media;

    private CameraPicture() {
    }

    /** Before the start: the device's media store, with the app allowed to read it. */
    static void allow() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        media = DeviceMedia.install();
    }

    /**
     * After the login: a new camera picture imported into the gallery, by its media store uri or
     * (byFile) by its file; returns the gallery's picture count.
     */
    static int take(String name, Color color, boolean byFile) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Uri picture = media.addPicture("DCIM/Camera", name, color);
        LocalItemHandler handler = new LocalItemHandler(Controller.getInstance().getTaskQueue().getSource(2048), app);
        Object result = byFile
                ? handler.importFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name),
                        LocalItemHandler.OperationType.Manual, LocalItemHandler.Companion.getDefaultTransformer()).blockingGet()
                : handler.importUri(picture, LocalItemHandler.OperationType.Manual,
                        LocalItemHandler.Companion.getDefaultTransformer()).blockingGet();
        System.out.println("import: " + result);
        return Ui.await(() -> galleryPictures() > 0 ? galleryPictures() : null);
    }

    static int galleryPictures() {
        return MediaMetadataUtils.findItemsByColumn("media_type", "picture",
                Controller.getInstance().getTaskQueue().getPlugin(2048).getMetadataTable()).size();
    }
}
