/*
 * Checks the navigation from the signed-in main screen to three settings screens. The drawer's
 * configuration item starts the configuration screen, whose Settings entry starts the settings
 * screen. The drawer header's account view starts account settings, where the storage tab is
 * selected. Every start is read from the application's shadow queue, checked by class name, and
 * then built with Robolectric. The printed states and texts are diagnostics only; they are not
 * asserted.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidConfigurationScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** After a real login the drawer's configuration opens the settings (sync tab), and the account view the account settings (its storage tab). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SettingsTest {

    @Test
    public void theMainScreenOpensSettingsAndAccountSettings() throws Exception {
        Activity main = SignedIn.mainScreen("alice", "secret");
        // Drops the starts left over from signing in, so the first await below returns the
        // configuration intent.
        shadowOf(main.getApplication()).clearNextStartedActivities();

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Relies on the navigation view sitting directly inside the DrawerLayout.
        DrawerLayout drawerLayout = (DrawerLayout) drawer.getParent();
        drawerLayout.openDrawer(drawer);
        Ui.settle(drawerLayout);
        System.out.println("drawer open: " + drawerLayout.isDrawerOpen(drawer) + " visible " + drawerLayout.isDrawerVisible(drawer));
        // Triggers the configuration item the way selecting it in the menu does.
        drawer.getMenu().performIdentifierAction(R.id.menuid_drawer_configuration, 0);
        Ui.settle(drawerLayout);
        System.out.println("drawer open: " + drawerLayout.isDrawerOpen(drawer) + " visible " + drawerLayout.isDrawerVisible(drawer));
        Intent toConfiguration = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AndroidConfigurationScreen.class.getName(), toConfiguration.getComponent().getClassName());
        Activity configuration = Robolectric.buildActivity(AndroidConfigurationScreen.class, toConfiguration).setup().get();
        // Idles the main looper for a second of fake time, so delayed work on the configuration
        // screen runs before its texts are read and Settings is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("configuration: " + StartRunner.visibleTexts(configuration));
        // The label text is found first, and the click goes to the clickable view that holds it.
        Ui.clickable(withText(configuration.getWindow().getDecorView(), "Settings")).performClick();
        Intent toSettings = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AndroidSettingsScreen.class.getName(), toSettings.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(AndroidSettingsScreen.class, toSettings).setup().get();
        System.out.println("settings: " + StartRunner.visibleTexts(settings));
        assertFalse(settings.isFinishing());

        // Uses the main screen's drawer header again; the account view there is independent of the
        // screens just built.
        drawer.getHeaderView(0).findViewById(R.id.menu_account_view).performClick();
        Intent toAccount = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AndroidAccountSettingsScreen.class.getName(), toAccount.getComponent().getClassName());
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class, toAccount).setup().get();
        TabLayout tabs = account.findViewById(R.id.tablayout);
        // Index 1 is the second tab; the storage-used view is then awaited, since the tab's
        // content can be created after the selection.
        tabs.getTabAt(1).select();
        TextView used = await(() -> (TextView) account.findViewById(R.id.account_settings_storage_size_used));
        System.out.println("account settings: " + StartRunner.visibleTexts(account));
        assertFalse(account.isFinishing());
        assertNotNull(used.getText());
    }
}
