package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.gallavio.client.controller.Controller;

import java.awt.Color;

import app.mediametadata.MediaMetadataUtils;

/**
 * The plans part's device picture: the user, signed in with automatic import on, takes a picture
 * with the camera and the import puts it in the gallery (as UploadTest does on the bg branch).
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

    /** After the login: a new camera picture, imported into the gallery; returns the gallery's picture count. */
    static int take(String name, Color color) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        WorkManager work = WorkManager.getInstance(app);
        String trigger = "AutoImportWork:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Ui.await(() -> finished(work) ? Boolean.TRUE : null);
        Thread.sleep(1100);
        Controller.getInstance().getConfiguration().setAutomaticImportEnabled(true);
        media.addPicture("DCIM/Camera", name, color);
        for (WorkInfo info : work.getWorkInfosByTag(trigger).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance(app).startWork(
                        new StartStopToken(new WorkGenerationalId(info.getId().toString(), 0)));
            }
        }
        return Ui.await(() -> galleryPictures() > 0 ? galleryPictures() : null);
    }

    static int galleryPictures() {
        return MediaMetadataUtils.findItemsByColumn("media_type", "picture",
                Controller.getInstance().getTaskQueue().getPlugin(2048).getMetadataTable()).size();
    }

    /** Whether the import work that runs at once (no content trigger) has all finished. */
    private static boolean finished(WorkManager work) {
        try {
            boolean any = false;
            for (WorkInfo info : work.getWorkInfosByTag("AutoImportWork").get()) {
                if (info.getTags().stream().noneMatch(tag -> tag.startsWith("AutoImportWork:"))) {
                    any = true;
                    if (!info.getState().isFinished()) {
                        return false;
                    }
                }
            }
            return any;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
