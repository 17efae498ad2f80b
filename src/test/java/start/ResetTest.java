/*
 * Resets the server's contacts to the phone's from the contacts settings. The phone holds one
 * contact, Ada Lovelace, and the server is seeded with a different one under key old-1. Turning
 * sync on must bring Ada to the server first; the reset button must then start ResetActivity,
 * where "phone to server" is chosen and confirmed. Afterwards the server's list must hold Ada and
 * neither the old contact's name nor its key.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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

import java.util.Collections;

/**
 * With contacts sync on, the contacts settings' reset (a build with the reset command, MCC 010)
 * opens ResetActivity; the user picks "phone to server" and resets: the server drops the contact it held from
 * before and keeps the phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc010")
public class ResetTest {

    @Test
    public void theUserResetsTheServersContactsToThePhones() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Contacts access is granted and a device contacts store installed before the phone's
        // contact is added to it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        DeviceContacts.addContact(app, "Ada Lovelace");
        // The callback given to mainScreen stores a vCard for "Old Friend" on the server, so
        // server and phone start out differing.
        SignedIn.mainScreen("cleo", "secret", account -> ContactsSyncTest.serverContacts("cleo", "secret", "save",
                "{\"data\":{\"items\":[{\"key\":\"old-1\",\"vcard\":\"BEGIN:VCARD\\nVERSION:2.1\\nFN:Old Friend\\nEND:VCARD\"}]}}"));
        Ui.connectNetwork();

        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();
        // Sync must first carry the phone's contact up; otherwise the later check could pass with
        // no reset involved.
        await(() -> ContactsSyncTest.serverContacts("cleo", "secret", "list", null).contains("Ada Lovelace") ? true : null);
        System.out.println("server contacts before the reset: " + ContactsSyncTest.serverContacts("cleo", "secret", "list", null));

        // Drops earlier started intents so the next one read is the one the reset button starts.
        shadowOf(app).clearNextStartedActivities();
        contacts.findViewById(R.id.sourcebasicsettings_resetbtn).performClick();
        Intent toReset = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(ResetActivity.class.getName(), toReset.getComponent().getClassName());
        Activity reset = Robolectric.buildActivity(ResetActivity.class, toReset).setup().get();
        System.out.println("reset: " + StartRunner.visibleTexts(reset));
        ((RadioButton) reset.findViewById(R.id.radioDeviceToServer)).setChecked(true);
        reset.findViewById(R.id.resetButton).performClick();

        // Both conditions are awaited together, as the server may briefly hold the phone's contact
        // alongside the old one.
        String list = await(() -> {
            String body = ContactsSyncTest.serverContacts("cleo", "secret", "list", null);
            return body.contains("Ada Lovelace") && !body.contains("Old Friend") ? body : null;
        });
        System.out.println("server contacts after the reset: " + list);
        // The old contact's key is checked too, not only its displayed name.
        assertFalse(list.contains("old-1"));
    }
}
