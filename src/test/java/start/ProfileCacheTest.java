package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.factory.ServiceProvider;

/**
 * Profile sync with its encrypted cache: after login the app takes the user's profile from the server and
 * keeps it in its store encrypted with the keystore's key (ProfileEncryptedCache), never in plain text; a profile
 * helper made anew, as at the next start, reads the name back from that cache. The phone's keystore is
 * FakeAndroidKeyStore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ProfileCacheTest {

    @After
    public void noKeystoreAfter() {
        FakeAndroidKeyStore.uninstall();
    }

    @Test
    public void theSyncedProfileIsKeptEncrypted() throws Exception {
        FakeAndroidKeyStore.install();
        SignedIn.mainScreen("gina", "secret", "Gina", true);

        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("fnblStore", 0);
        String kept = Ui.await(() -> store.getString("STORE_KEY_PROFILE_MODEL", null));
        System.out.println("profile kept as: " + kept.trim());
        assertEquals("true", store.getString("STORE_KEY_PROFILE_MODEL_ENCRYPTED", null));
        assertFalse(kept, kept.contains("Gina"));
        assertEquals("Gina", ServiceProvider.createProfileHelper(RuntimeEnvironment.getApplication()).getFirstName());
    }
}
