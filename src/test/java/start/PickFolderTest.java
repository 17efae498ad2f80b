/*
 * Drives a file move from the Folders tab end to end. A second account files item 77 in the root
 * folder through the server API, and the test creates a folder named Trips. It then selects the
 * file in multiselect and triggers move. The move must open the picker screen, which must return
 * Trips as a FolderPath. The test feeds that result back to the main screen. It then checks both
 * the screen and the server's folder listings, before and after going back to the root.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.gallavio.folders.ui.FoldersFragment;
import java.lang.reflect.Method;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.FolderPath;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;

/** Moving a file from the Folders tab picks its destination folder, which the picker returns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PickFolderTest {

    @Test
    public void thePickerReturnsTheChosenFolder() throws Exception {
        Activity main = BrowseFoldersTest.openMain();
        // another client files item 77 in the root folder
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("alice", "secret"));
        // Folder id 1 is the root; the later server check expects Trips to be folder 2, so
        // creating another folder before Trips would break that assertion.
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key, "{\"data\":{\"folderid\":1,\"items\":[77]}}");
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Index 3 selects the fourth bottom-menu item by position.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        // Waiting for the filed item first ensures the folder list has loaded before a folder is
        // created.
        Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "77"));
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        shadowOf(main).clickMenuItem(R.id.menuid_enter_multiselect);
        View file = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "77"));
        // The printed visible texts are diagnostics only; no assertion reads them.
        System.out.println("multiselect: " + StartRunner.visibleTexts(main));
        BrowseFoldersTest.clickItem(file);
        // The action mode is read from the folders fragment by reflection, because it is not
        // reachable through public views.
        ActionMode mode = actionMode((FragmentActivity) main);
        // The move entry becomes visible only after the selection registers, so waiting on it
        // confirms the item click took effect.
        Ui.await(() -> mode.getMenu().findItem(R.id.menuid_multiselect_move).isVisible() ? mode : null);
        System.out.println("selected: " + StartRunner.visibleTexts(main));
        // The move itself is triggered inside this print statement by performIdentifierAction, so
        // removing the line would skip the move and the picker would never start.
        System.out.println("move: " + mode.getClass() + " " + mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_move, 0));
        // The picker is started from the main activity, so its shadow's queue is read; Robolectric
        // does not launch it.
        Intent toPicker = Ui.await(() -> shadowOf(main).getNextStartedActivity());
        // setup() runs the picker through create, start and resume with the intent the move
        // produced.
        Activity picker = Robolectric.buildActivity(FoldersPickerScreen.class, toPicker).setup().get();
        View trips = Ui.await(() -> Ui.withText(picker.getWindow().getDecorView(), "Trips"));
        System.out.println("picker: " + StartRunner.visibleTexts(picker));
        BrowseFoldersTest.clickItem(trips);
        // The text " > Trips" appears once the picker has entered the Trips folder, so the add
        // button confirms Trips rather than the root.
        Ui.await(() -> StartRunner.visibleTexts(picker).contains(" > Trips") ? picker : null);
        System.out.println("picked: " + StartRunner.visibleTexts(picker));
        picker.findViewById(R.id.folders_picker_add_button).performClick();
        // The result intent is read only once the picker is finishing, after it has set its
        // result.
        Intent result = Ui.await(() -> picker.isFinishing() ? shadowOf(picker).getResultIntent() : null);
        // RESULT_PATH must hold a serializable FolderPath; any other type fails this cast.
        FolderPath path = (FolderPath) result.getSerializableExtra(FoldersPickerScreen.RESULT_PATH);
        assertNotNull(path);
        assertEquals("Trips", path.name());
        // back on the folders screen the result moves the file on the server
        shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, result);
        // Both texts must show: the breadcrumb puts the screen inside Trips, and 77 shows the file
        // arrived there.
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips") && StartRunner.visibleTexts(main).contains("77") ? main : null);
        System.out.println("moved: " + StartRunner.visibleTexts(main));
        assertTrue(Browse.post("/sapi/media?action=get&folderid=2&validationkey=" + key, "{\"data\":{}}").contains("\"id\":77"));
        assertFalse(Browse.post("/sapi/media?action=get&folderid=1&validationkey=" + key, "{\"data\":{}}").contains("\"id\":77"));
        // Going back leaves Trips; the next wait accepts the root only when the breadcrumb is gone
        // but the Trips entry still shows.
        main.onBackPressed();
        Ui.await(() -> !StartRunner.visibleTexts(main).contains(" > Trips") && StartRunner.visibleTexts(main).contains("Trips") ? main : null);
        System.out.println("root: " + StartRunner.visibleTexts(main));
        assertFalse(StartRunner.visibleTexts(main).contains("77"));
    }

    /** The selection's action mode, as the folders screen holds it. */
    private static ActionMode actionMode(FragmentActivity main) throws Exception {
        FoldersFragment folders = Ui.await(() -> find(main.getSupportFragmentManager()));
        // The private method is looked up by its name string, so renaming it fails at run time,
        // not at compile time.
        Method getter = FoldersFragment.class.getDeclaredMethod("getActionModeManager");
        getter.setAccessible(true);
        Object manager = getter.invoke(folders);
        return Ui.await(() -> {
            try {
                // getMethod finds only public methods, so getActionMode must be public on the
                // manager's runtime class. The lambda returns null until a selection has created
                // the action mode.
                return (ActionMode) manager.getClass().getMethod("getActionMode").invoke(manager);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked, which ends the wait with an error.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Searches depth first through each fragment and its child fragment manager, returning the
     * first FoldersFragment found. It returns null when none is attached yet, which makes the
     * caller's wait try again.
     */
    private static FoldersFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            FoldersFragment found = fragment instanceof FoldersFragment ? (FoldersFragment) fragment : find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
