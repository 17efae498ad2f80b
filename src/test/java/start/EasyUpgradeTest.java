package start;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The easy upgraders: an app updated over an older version whose settings list the system information
 * upgrade as not yet done (its system information still under SYSTEM_INFORMATION_JSON); at its start
 * (AppInitializer -> EasyUpgradersController) the upgrade runs and is recorded as done in the settings, so the next
 * start skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EasyUpgradeTest.UpdatedApplication.class)
public class EasyUpgradeTest {

    /** The phone as the older version left it: its settings are on disk before the updated app starts. */
    public static class UpdatedApplication extends StartApplication {
        @Override
        public void onCreate() {
            olderSettings(this, "[\"GALLERY_CACHE_RESET\",\"MUSIC_CACHE_RESET\",\"FIX_SYVE_BEX_METADATA_COLUMNS\"]")
                    .putString("SYSTEM_INFORMATION_JSON", "{\"unique-country-code\":\"251\"}")
                    .commit();
            super.onCreate();
        }
    }

    /** The settings as an older version that had done these upgrades left them (to commit). */
    static SharedPreferences.Editor olderSettings(Context app, String upgradesDone) {
        return app.getSharedPreferences("fnblPref", Context.MODE_PRIVATE).edit()
                .putString("LOG_LEVEL", "1")
                .putString("CONF_KEY_FEATURE_UPGRADE_COMPLETED", upgradesDone);
    }

    /** The updated app starts: the upgrades it records as done. */
    static String startAndReadUpgradesDone() throws Exception {
        StartRunner.run(null, Collections.emptyMap(), 60_000);
        String done = RuntimeEnvironment.getApplication().getSharedPreferences("fnblPref", 0)
                .getString("CONF_KEY_FEATURE_UPGRADE_COMPLETED", "");
        System.out.println("upgrades done: " + done);
        return done;
    }

    @Test
    public void anUpdatedAppRunsTheUpgradeLeftAndRecordsIt() throws Exception {
        String done = startAndReadUpgradesDone();
        assertTrue(done, done.contains("\"SYSTEM_INFORMATION\""));
    }
}
