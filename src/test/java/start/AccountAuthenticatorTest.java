/*
 * Checks the account authenticator from the system's side. It resolves the services in this
 * package that answer AccountManager's authenticator intent and expects exactly one,
 * GallavioAccountsAuthenticator. It then binds that service, wraps the binder as
 * IAccountAuthenticator and calls addAccount with the app's account type and a response stub that
 * records the result bundle. The test passes when that bundle's KEY_INTENT names
 * AndroidSplashScreen.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static start.Ui.await;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.services.GallavioAccountsAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The system finds the app's account authenticator; adding an account from the system's settings opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AccountAuthenticatorTest {

    @Test
    public void addAccountOpensTheLauncher() throws Exception {
        // Limiting the intent to this package keeps other apps' authenticators out of the count.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(ApplicationProvider.getApplicationContext().getPackageName());
        List<ResolveInfo> found = ApplicationProvider.getApplicationContext().getPackageManager().queryIntentServices(bind, 0);
        assertEquals(1, found.size());
        assertEquals(GallavioAccountsAuthenticator.class.getName(), found.get(0).serviceInfo.name);

        // The caller is the system's AccountManager, which holds this permission.
        org.robolectric.Shadows.shadowOf((android.app.Application) ApplicationProvider.getApplicationContext())
                .grantPermissions("android.permission.ACCOUNT_MANAGER");
        // setupService creates the service and runs its onCreate, so onBind can be called on it
        // directly.
        GallavioAccountsAuthenticator service = Robolectric.setupService(GallavioAccountsAuthenticator.class);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        AtomicReference<Bundle> reply = new AtomicReference<>();
        // The stub stores the result bundle in reply, and onError turns any authenticator error
        // into a test failure.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { reply.set(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int errorCode, String errorMessage) { throw new AssertionError(errorMessage); }
        }, ApplicationProvider.getApplicationContext().getString(com.ethiotelecom.androidsync.R.string.account_type), null, null, new Bundle());
        // The lambda yields null until a bundle with an intent has arrived, so await keeps polling
        // until then.
        Intent opened = await(() -> reply.get() == null ? null : (Intent) reply.get().getParcelable(AccountManager.KEY_INTENT));
        assertNotNull(opened.getComponent());
        assertEquals(AndroidSplashScreen.class.getName(), opened.getComponent().getClassName());
    }
}
