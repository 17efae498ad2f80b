/*
 * Signs dave in, sets his server trash to 3 GB, opens the account settings and selects the second
 * tab, then waits for the trash size label. The trash is emptied from the menu and the
 * confirmation is accepted. The test passes when the server's trash count is zero and the same
 * label starts with "0 B".
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.client.controller.Controller;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.PlanEndpoints;

/**
 * The account settings' storage tab shows the space the trash takes; the user empties the trash from its
 * menu, confirms, and the trash on the server is empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EmptyTrashTest {

    @Test
    public void emptiesTheTrashFromTheAccountSettings() throws Exception {
        SignedIn.mainScreen("dave", "secret");
        // The trash size is set before the settings screen opens, so the storage tab is expected
        // to read "3 GB in the trash".
        PlanEndpoints.trashed.put("dave", 3 * PlanEndpoints.GB);
        Activity account = SignedIn.open(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        assertEquals(AndroidAccountSettingsScreen.class, account.getClass());
        ((TabLayout) account.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The lambda returns null until the label shows exactly the 3 GB text, so a stale or empty
        // value is not accepted.
        TextView trash = await(() -> {
            TextView view = account.findViewById(R.id.account_settings_storage_size_trash);
            return view != null && view.getText().toString().equals("3 GB in the trash") ? view : null;
        });
        System.out.println("account settings: " + StartRunner.visibleTexts(account));

        shadowOf(account).clickMenuItem(R.id.menu_account_storage_empty_trash);
        Dialog confirm = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog() : null);
        // Comparing the message makes sure the dialog shown is the empty-trash confirmation before
        // its positive button is clicked.
        assertEquals(account.getString(R.string.accountsettings_dialog_trash_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // getOrDefault counts a removed entry as 0, so the check passes whether the server clears
        // dave's entry or removes it.
        assertTrue(await(() -> PlanEndpoints.trashed.getOrDefault("dave", 0L) == 0L ? true : null));
        // The label found earlier is reused, so this waits for that same view to be updated after
        // the server empties the trash.
        await(() -> trash.getText().toString().startsWith("0 B") ? true : null);
        System.out.println("account settings: " + StartRunner.visibleTexts(account));
    }
}
