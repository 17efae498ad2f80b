/*
 * Checks the Share tab's folder links list and removing a share from it. linksOfSharedTrips builds
 * the starting state: a folder Trips is created in the Folders tab, a second session files an item
 * into it through the server API, the folder is shared by link, and the links screen is built from
 * the intent the Share tab starts. The test then selects Trips in multiselect, removes its share
 * and confirms, then expects the list to drop Trips and the server's link list to no longer name
 * the folder. actionMode reads the screen's action mode by reflection on its fragment.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.gallavio.folders.ui.FolderLinksFragment;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.shadows.ShadowDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.ui.FolderLinksScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;

/** A folder shared by link shows in the Share tab's folder links list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FolderLinksTest {

    @Test
    public void aSharedFolderIsListedAmongTheFolderLinks() throws Exception {
        // The helper already created this account, so account(...) looks it up here instead of
        // adding it again.
        Activity links = linksOfSharedTrips();
        String key = ProductServer.start().openSession(ProductServer.start().account("alice", "secret"));
        System.out.println("links: " + StartRunner.visibleTexts(links));

        // unshare it: multiselect, select Trips, remove share, confirm
        shadowOf(links).clickMenuItem(R.id.menuid_enter_multiselect);
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(links.getWindow().getDecorView(), "Trips")));
        // Selecting Trips starts an action mode; waiting for it makes sure its menu exists before
        // its items are checked.
        ActionMode mode = Ui.await(() -> actionMode((FragmentActivity) links));
        // The remove share item is waited on until visible, as it may appear only once the
        // selection is applied.
        Ui.await(() -> mode.getMenu().findItem(R.id.menuid_multiselect_remove_share).isVisible() ? mode : null);
        System.out.println("selected: " + StartRunner.visibleTexts(links));
        // The latest dialog is noted first so the wait below can tell the new confirm dialog apart
        // from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_remove_share, 0);
        AlertDialog confirm = (AlertDialog) Ui.await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until Trips is no longer among the visible texts.
        Ui.await(() -> StartRunner.visibleTexts(links).contains("Trips") ? null : links);
        System.out.println("unshared: " + StartRunner.visibleTexts(links) + " mode " + actionMode((FragmentActivity) links));
        // The folder id checked here is the one linksOfSharedTrips files its item under.
        assertFalse(Browse.post("/sapi/link?action=get&validationkey=" + key, "{\"data\":{}}").contains("\"folderid\":2"));
    }

    /**
     * From the main screen: the user makes a folder "Trips" in the Folders tab, another client files item 77 in it,
     * the user shares it by link and opens the folder links list from the Share tab; returns that list once it shows
     * Trips.
     */
    static Activity linksOfSharedTrips() throws Exception {
        // Each step below waits on what the screen shows before acting, because the UI updates
        // after server replies.
        Activity main = BrowseFoldersTest.openMain();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        // The empty-state text shows the Folders tab has loaded before a folder is created.
        Ui.await(() -> StartRunner.visibleTexts(main).contains("No folders yet") ? main : null);
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        android.view.View trips = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        // another client files item 77 in Trips
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("alice", "secret"));
        // The item is filed before Trips is opened, so the folder view loads with it.
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key, "{\"data\":{\"folderid\":2,\"items\":[77]}}");
        BrowseFoldersTest.clickItem(trips);
        // The filed item shows in the folder by its id, 77.
        Ui.await(() -> StartRunner.visibleTexts(main).contains("77") ? main : null);
        shadowOf(main).clickMenuItem(R.id.menuid_share_link_folder);
        // Gives the share action about two seconds (40 times 50 ms), running each await in
        // between, as no visible sign marks its end.
        for (int i = 0; i < 40; i++) {
            Ui.await(() -> main);
            Thread.sleep(50);
        }
        System.out.println("shared: " + StartRunner.visibleTexts(main));

        // The bar's fifth item is used as the Share tab.
        bar.setSelectedItemId(bar.getMenu().getItem(4).getItemId());
        Ui.await(() -> main.findViewById(R.id.shared_folders_section_more_button));
        System.out.println("share tab: " + StartRunner.visibleTexts(main));
        main.findViewById(R.id.shared_folders_section_more_button).performClick();
        // The more button's activity is started through the application, so the next started
        // intent is read from there.
        Intent toLinks = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(FolderLinksScreen.class.getName(), toLinks.getComponent().getClassName());
        // Robolectric does not launch started activities, so the links screen is built by hand
        // from the captured intent.
        Activity links = Robolectric.buildActivity(FolderLinksScreen.class, toLinks).setup().get();
        Ui.await(() -> Ui.withText(links.getWindow().getDecorView(), "Trips"));
        return links;
    }

    /** The links screen's action mode, as its multiselect controller holds it. */
    private static ActionMode actionMode(FragmentActivity links) {
        // Returns null when no FolderLinksFragment is attached or no mode is held yet; callers
        // that await it simply retry.
        for (Fragment fragment : links.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FolderLinksFragment) {
                try {
                    // getDeclaredMethod finds only a method declared on FolderLinksFragment
                    // itself, not an inherited one.
                    Method getter = FolderLinksFragment.class.getDeclaredMethod("getActionModeManager");
                    getter.setAccessible(true);
                    Object manager = getter.invoke(fragment);
                    // The field is looked up on the manager's runtime class, whatever type
                    // getActionModeManager declares.
                    Field field = manager.getClass().getDeclaredField("actionMode");
                    field.setAccessible(true);
                    return (ActionMode) field.get(manager);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures are rethrown unchecked, so they fail the test rather
                    // than being retried as a null.
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
