package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.util.Xml;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidContactsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;

/**
 * With contacts sync on, a sync of the app's account that the system is asked for (Settings, Accounts,
 * "Sync now") runs the app's sync adapter, and the contact saved in that account's address book reaches the server.
 * The address book holds a contact of the app's account from the start (else the app turns its adapter off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ContactsSyncAdapterTest {

    @Test
    public void aRequestedSyncOfTheAppsAccountSendsItsNewContactToTheServer() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        DeviceContacts.install();
        DeviceContacts.addContact(app, new Account("cleo", app.getString(R.string.account_type)), "Ada Lovelace");
        SignedIn.mainScreen("cleo", "secret");
        Ui.connectNetwork();
        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();
        await(() -> ContactsSyncTest.serverContacts("cleo", "secret", "list", null).contains("Ada Lovelace") ? true : null);
        Work.queued("SingleContactsSyncWork", work -> work.state == WorkInfo.State.SUCCEEDED);
        Work.queued("PeriodicContactsSyncWork", work -> work.getPeriodCount() > 0 && work.state == WorkInfo.State.ENQUEUED);

        Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        DeviceContacts.addContact(app, account, "Grace Hopper");
        Bundle manual = new Bundle();
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, manual);

        // The system's sync manager: the app's service that declares a sync adapter of the account's type and the
        // authority, bound and told to sync (from the system's uid) what was requested.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ServiceInfo adapter = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        XmlResourceParser xml = adapter.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        TypedArray declared = app.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                new int[] {android.R.attr.accountType, android.R.attr.contentAuthority});
        assertEquals(account.type, declared.getString(0));
        assertEquals(ContactsContract.AUTHORITY, declared.getString(1));
        Service service = Robolectric.buildService(Class.forName(adapter.name).asSubclass(Service.class), bind).create().get();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(null, declared.getString(1), account,
                ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncExtras);
        ShadowBinder.setCallingUid(Process.myUid());

        String list = await(() -> {
            String body = ContactsSyncTest.serverContacts("cleo", "secret", "list", null);
            return body.contains("Grace Hopper") ? body : null;
        });
        System.out.println("server contacts: " + list);
        assertTrue(list.contains("Ada Lovelace"));
    }
}
