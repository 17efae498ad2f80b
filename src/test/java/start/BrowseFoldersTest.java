/*
 * Drives the Folders tab of a signed-in main screen through a folder's whole life: create it, open
 * it, rename it and delete it. Each step waits on the visible texts before the next one starts.
 * The helpers answer a menu item's name dialog, click the row that owns a found label, and open
 * the main screen.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;



/** The Folders tab browses the account's cloud folders; create, open, rename, delete one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BrowseFoldersTest {

    @Test
    public void theFoldersTabCreatesOpensRenamesAndDeletesAFolder() throws Exception {
        Activity main = openMain();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Selects the fourth bottom bar item by index; the test relies on that item being the
        // Folders tab.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        // The lambda yields null while no text is visible, so the wait lasts until the tab has
        // drawn something.
        Ui.await(() -> StartRunner.visibleTexts(main).isEmpty() ? null : main);
        System.out.println("folders tab: " + StartRunner.visibleTexts(main));
        assertFalse(main.isFinishing());

        answer(main, R.id.menuid_create_folder, "Trips");
        View trips = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        System.out.println("created: " + StartRunner.visibleTexts(main));
        // The label found is a text view, so the click has to go to the clickable row that holds
        // it.
        clickItem(trips);
        // The breadcrumb entry " > Trips" is matched as a whole visible text, which shows that the
        // folder is open.
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips") ? main : null);
        System.out.println("opened: " + StartRunner.visibleTexts(main));
        // The raw text "folders_modified_date" must not appear among the opened folder's visible
        // texts.
        assertFalse(StartRunner.visibleTexts(main).contains("folders_modified_date"));

        answer(main, R.id.menuid_rename_folder, "Travels");
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Travels") ? main : null);
        System.out.println("renamed: " + StartRunner.visibleTexts(main));

        // Remembered so that the wait below accepts only a dialog shown after the delete item, not
        // an earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.menuid_delete_folder);
        AlertDialog confirm = (AlertDialog) Ui.await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-state text shows that the only folder is gone.
        Ui.await(() -> StartRunner.visibleTexts(main).contains("No folders yet") ? main : null);
        System.out.println("deleted: " + StartRunner.visibleTexts(main));
        assertFalse(StartRunner.visibleTexts(main).contains("Travels"));
    }

    /** Picks the menu item and types the name into the dialog it opens. */
    static void answer(Activity activity, int menuId, String name) throws Exception {
        // Same guard as in the delete step: the name dialog must be newer than any dialog shown
        // before.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(menuId);
        AlertDialog dialog = (AlertDialog) Ui.await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the list row that holds the view. */
    static void clickItem(View view) {
        // Climbs the parents until a view has a click listener. At the root, whose parent is not a
        // View, it stops and clicks that topmost view instead.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static Activity openMain() throws Exception {
        return SignedIn.mainScreen("alice", "secret");
    }
}
