package start;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** A picture stored on the server shows in the gallery after the refresh, and saving it downloads it to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MediaSyncTest {

    @Test
    public void aCloudPictureShowsInTheGalleryAndDownloadsToTheDevice() throws Exception {
        // The account already holds a picture on the server (uploaded from elsewhere).
        ProductServer.Account dora = ProductServer.start().addAccount("dora", "secret");
        byte[] bytes = "the bytes of beach.jpg".getBytes(StandardCharsets.UTF_8);
        storeOnServer(ProductServer.start().openSession(dora), "beach.jpg", bytes);
        RecyclerView grid = syncedGallery("dora", "secret");
        Activity main = Browse.activityOf(grid);
        System.out.println("gallery: " + grid.getAdapter().getItemCount());

        // The user opens it and saves it to the device.
        Browse.find(grid, MediaBaseThumbnailView.class).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        Activity preview = Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_savetogallery) != null && menu.findItem(R.id.menuid_savetogallery).isVisible()
                ? Boolean.TRUE : null);
        menu.performIdentifierAction(R.id.menuid_savetogallery, 0);

        // The picture lands in the device's pictures (MediaStore), with the bytes stored on the server.
        Uri saved = Ui.await(() -> savedPicture(main, "beach"));
        System.out.println("downloaded: " + saved);
        try (InputStream in = main.getContentResolver().openInputStream(saved)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /** Stores the bytes on the server under the name, as another client's upload does; returns the item's id. */
    static String storeOnServer(String key, String name, byte[] bytes) throws Exception {
        return storeOnServer(key, "picture", name, bytes);
    }

    /** The same for an item of the media type (picture, audio...). */
    static String storeOnServer(String key, String mediaType, String name, byte[] bytes) throws Exception {
        String id = com.google.gson.JsonParser.parseString(new String(post(
                "/sapi/upload/" + mediaType + "?action=save-metadata&validationkey=" + key, null,
                ("{\"data\":{\"name\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                .getAsJsonObject().get("id").getAsString();
        post("/sapi/upload/" + mediaType + "?action=save&validationkey=" + key, id, bytes);
        return id;
    }

    /**
     * Logs the user in on an online device; the server wakes it up (a "wakeup" data push), the app refreshes its media
     * sources and the gallery, returned once it shows a thumbnail, lists the account's cloud pictures.
     */
    static RecyclerView syncedGallery(String user, String password) throws Exception {
        Activity main = syncedMainScreen(user, password);
        return Ui.await(() -> {
            for (RecyclerView list : Browse.lists(main.getWindow().getDecorView())) {
                if (list.getAdapter() != null && Browse.find(list, MediaBaseThumbnailView.class) != null
                        && Browse.find(list, MediaBaseThumbnailView.class).hasOnClickListeners()) {
                    return list;
                }
            }
            return null;
        });
    }

    /** Logs the user in on an online device and has the server wake it up, which starts the refresh; returns the main screen. */
    static Activity syncedMainScreen(String user, String password) throws Exception {
        Ui.connectNetwork(); // the refresh waits for validated internet
        Browse.grantMediaAccess();
        DeviceMedia.install();
        Activity main = Browse.logInToMainScreen(user, password);
        wakeUp();
        return main;
    }

    /** The server wakes the device up (a "wakeup" data push): the app refreshes its media sources. */
    static void wakeUp() {
        Robolectric.setupService(GCMMessageListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("type", "wakeup").build());
    }

    /** The device picture whose name starts so, once it is no longer pending; or null. */
    static Uri savedPicture(Activity activity, String name) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_display_name LIKE ? AND is_pending = 0", new String[] {name + "%"}, null)) {
            return cursor.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        }
    }

    /** POSTs the body to the server stand-in (with the item id header when given) and returns the answer. */
    static byte[] post(String path, String itemId, byte[] body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ProductServer.DEFAULT_PORT + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (itemId != null) {
            http.setRequestProperty("x-gallavio-id", itemId);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = http.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
