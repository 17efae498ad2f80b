/*
 * Makes a family of alice, bob and carol, signs in alice and opens the members page. The test
 * removes bob through his row menu and checks the server, waits for the page to show carol without
 * bob, then deletes the family and checks that no member still has one. membersPage and confirm
 * are also used by the other family tests.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.FamilyEndpoints;
import server.ProductServer;

/**
 * The family's owner manages it from the members page: removes a member (RemoveUserTask) and deletes the
 * family (DeleteFamilyTask).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyManageTest {

    @Test
    public void theOwnerRemovesAMemberAndDeletesTheFamily() throws Exception {
        ProductServer server = ProductServer.start();
        // Three users, so the family still has two after bob is removed, and the member list
        // changes visibly.
        JsonObject family = FamilyEndpoints.makeFamily(server.addAccount("alice", "secret"),
                server.addAccount("bob", "pw"), server.addAccount("carol", "pw"));
        SignedIn.mainScreen("alice", "secret", "Alice", true);
        Activity hub = membersPage();
        View root = hub.getWindow().getDecorView();

        View bob = await(() -> Ui.withText(root, "bob"));
        ActionMenuView menu = ((View) bob.getParent()).findViewById(R.id.familymember_singlemember_menu);
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menuid_familymember_remove, 0));
        // Removing a member asks for confirmation, and nothing is sent until the positive button
        // is clicked.
        confirm();
        // Polls the object returned by makeFamily until its users drop from three to two.
        await(() -> family.getAsJsonArray("users").size() == 2 ? Boolean.TRUE : null);
        assertNull(FamilyEndpoints.familyOf("bob"));

        // The screen refreshes on the removal and, the member count having changed, turns to its first tab: the user
        // waits for the members page without bob, going back to it, before opening the menu.
        TabLayout tabs = hub.findViewById(R.id.tablayout);
        // Each poll selects the members tab again if the refresh has moved the screen away from
        // it, and finishes only when bob is gone and carol is listed.
        await(() -> {
            if (tabs.getSelectedTabPosition() != 2) {
                tabs.getTabAt(2).select();
            }
            return Ui.withText(root, "bob") == null && Ui.withText(root, "carol") != null ? Boolean.TRUE : null;
        });
        shadowOf(hub).clickMenuItem(R.id.menu_delete_family);
        confirm();
        await(() -> FamilyEndpoints.familyOf("alice") == null ? Boolean.TRUE : null);
        // Deleting the family takes away every member's family, not only the owner's.
        assertNull(FamilyEndpoints.familyOf("carol"));
    }

    /** The signed-in user's family screen, on its members page. */
    static Activity membersPage() throws Exception {
        // Waits for three tabs because until then the hub has not built the family's pages.
        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        TabLayout tabs = await(() -> {
            TabLayout shown = hub.findViewById(R.id.tablayout);
            return shown != null && shown.getTabCount() == 3 ? shown : null;
        });
        tabs.getTabAt(2).select();
        return hub;
    }

    static void confirm() throws Exception {
        // The poll gives null until the latest dialog is a showing androidx AlertDialog; a
        // platform dialog or no dialog at all keeps it waiting.
        AlertDialog dialog = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
