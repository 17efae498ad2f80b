package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidContactsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import server.ProductServer;

/** The user turns contacts sync on; ContactsSyncWorker sends the address book's contact to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ContactsSyncTest {

    @Test
    public void aDeviceContactIsSyncedToTheServer() throws Exception {
        ProductServer.start().addAccount("cleo", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        SignedIn.logIn("cleo", "secret");

        Uri contact = DeviceContacts.addContact(app, "Ada Lovelace");
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.Data.DATA1, "+251911000111");
        phone.put(ContactsContract.Data.DATA2, "2");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);

        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();

        Ui.connectNetwork();
        String list = Ui.await(() -> {
            String body = serverContacts("cleo", "secret", "list", null);
            return body.contains("Ada Lovelace") ? body : null;
        });
        System.out.println("server contacts: " + list);
        assertTrue(list.contains("+251911000111"));
    }

    /** The user's contacts call on the server: list, or save with the body given. */
    static String serverContacts(String user, String password, String action, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:"
                    + ProductServer.DEFAULT_PORT + "/sapi/contact?action=" + action).openConnection();
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            if (body != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
