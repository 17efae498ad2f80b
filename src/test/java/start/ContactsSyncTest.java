package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.android.activities.AndroidLoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import server.ProductServer;

/** Issue 8, job 4: the user turns contacts sync on; ContactsSyncWorker sends the address book's contact to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ContactsSyncTest {

    @Test
    public void aDeviceContactIsSyncedToTheServer() throws Exception {
        ProductServer.start().addAccount("cleo", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        Ui.withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = Ui.await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText("cleo");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        Ui.await(() -> shadowOf(login.getApplication()).getNextStartedActivity());

        // The user saves a contact in the phone's address book (its default account).
        ContentValues raw = new ContentValues();
        Uri contact = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, "Ada Lovelace");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.Data.DATA1, "+251911000111");
        phone.put(ContactsContract.Data.DATA2, "2");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);

        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();

        // The system reports the device's network to its listeners (WorkManager's network constraint among them).
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
        String list = Ui.await(() -> {
            String body = serverContacts("cleo", "secret");
            return body.contains("Ada Lovelace") ? body : null;
        });
        System.out.println("server contacts: " + list);
        assertTrue(list.contains("+251911000111"));
    }

    private static String serverContacts(String user, String password) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:"
                    + ProductServer.DEFAULT_PORT + "/sapi/contact?action=list").openConnection();
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
