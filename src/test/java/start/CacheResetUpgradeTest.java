package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 35, the easy upgraders besides the system information one: an app updated over an older version that had
 * done only that upgrade; at its start (AppInitializer -> EasyUpgradersController) the gallery's and the music's
 * cached state is built again (a forced refresh of each is queued), the metadata tables get the tagging columns,
 * and all three upgrades are recorded as done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CacheResetUpgradeTest.OlderApplication.class)
public class CacheResetUpgradeTest {

    /** The phone as the older version left it: its settings are on disk before the updated app starts. */
    public static class OlderApplication extends StartApplication {
        @Override
        public void onCreate() {
            EasyUpgradeTest.olderSettings(this, "[\"SYSTEM_INFORMATION\"]").commit();
            super.onCreate();
        }
    }

    @Test
    public void theCacheResetsAndTheColumnFixRunAtTheUpdatedAppsStart() throws Exception {
        String done = EasyUpgradeTest.startAndReadUpgradesDone();
        for (String upgrade : new String[] {"GALLERY_CACHE_RESET", "MUSIC_CACHE_RESET", "FIX_SYVE_BEX_METADATA_COLUMNS"}) {
            assertTrue(done, done.contains("\"" + upgrade + "\""));
        }
        for (int plugin : new int[] {2048, 512}) {
            WorkSpec reset = Work.queued("RefreshWork", spec -> spec.input.getBoolean("WORK_EXTRA_FORCED", false)
                    && spec.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS") != null
                    && spec.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS")[0] == plugin);
            assertArrayEquals(new int[] {plugin}, reset.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS"));
        }
    }
}
