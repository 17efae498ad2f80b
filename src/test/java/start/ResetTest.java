package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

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
import android.widget.RadioButton;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.android.activities.ResetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import server.ProductServer;

/**
 * Issue 4, job 2: with contacts sync on, the contacts settings' reset (a build with the reset command, MCC 010)
 * opens ResetActivity; the user picks "phone to server" and resets: the server drops the contact it held from
 * before and keeps the phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc010")
public class ResetTest {

    @Test
    public void theUserResetsTheServersContactsToThePhones() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        addDeviceContact(app, "Ada Lovelace");
        SignedIn.mainScreen("cleo", "secret", account -> serverCall("save",
                "{\"data\":{\"items\":[{\"key\":\"old-1\",\"vcard\":\"BEGIN:VCARD\\nVERSION:2.1\\nFN:Old Friend\\nEND:VCARD\"}]}}"));
        connectNetwork(app);

        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();
        await(() -> serverCall("list", null).contains("Ada Lovelace") ? true : null);
        System.out.println("server contacts before the reset: " + serverCall("list", null));

        shadowOf(app).clearNextStartedActivities();
        contacts.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        Intent toReset = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ResetActivity.class.getName(), toReset.getComponent().getClassName());
        Activity reset = Robolectric.buildActivity(ResetActivity.class, toReset).setup().get();
        System.out.println("reset: " + StartRunner.visibleTexts(reset));
        ((RadioButton) reset.findViewById(R.id.radioDeviceToServer)).setChecked(true);
        reset.findViewById(R.id.resetButton).performClick();

        String list = await(() -> {
            String body = serverCall("list", null);
            return body.contains("Ada Lovelace") && !body.contains("Old Friend") ? body : null;
        });
        System.out.println("server contacts after the reset: " + list);
        assertFalse(list.contains("old-1"));
    }

    private static void addDeviceContact(Application app, String displayName) {
        Uri contact = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, displayName);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
    }

    /** The system reports the device's network to its listeners (WorkManager's network constraint among them). */
    private static void connectNetwork(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** cleo's contacts call on the server (list, or save with the body given). */
    private static String serverCall(String action, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:"
                    + ProductServer.DEFAULT_PORT + "/sapi/contact?action=" + action).openConnection();
            http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString("cleo:secret".getBytes(StandardCharsets.UTF_8)));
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
