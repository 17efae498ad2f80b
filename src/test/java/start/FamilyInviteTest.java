/*
 * Signs in alice, enters an address on the invite screen, adds it and confirms, then waits until
 * the server's family and the app's pending list both hold the invite. On the family screen's
 * members tab the invite's row menu removes it, and the test waits for the server's invite list to
 * empty.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidFamilyInviteScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.FamilyEndpoints;

/**
 * The user invites someone to the family by e-mail; the server keeps the invite and so does the app. The
 * owner then removes the pending invite from the family's members page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyInviteTest {

    @Test
    public void aUserInvitesByEmailAndRemovesTheInvite() throws Exception {
        SignedIn.mainScreen("alice", "secret", "Alice", true);
        Activity invite = SignedIn.open(Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID);
        assertEquals(AndroidFamilyInviteScreen.class, invite.getClass());
        EditText email = await(() -> invite.findViewById(R.id.familyinviteedittext));
        email.setText("bob@example.com");
        // The add button puts the typed address into the list, and the OK menu item sends that
        // list.
        invite.findViewById(R.id.familyinvite_add_button).performClick();
        shadowOf(invite).clickMenuItem(R.id.menu_invite_ok);

        // familyOf gives null until the family exists, so the poll waits for both the family and
        // at least one invite.
        JsonObject family = await(() -> {
            JsonObject kept = FamilyEndpoints.familyOf("alice");
            return kept != null && kept.getAsJsonArray("invites").size() > 0 ? kept : null;
        });
        assertEquals("bob@example.com", family.getAsJsonArray("invites").get(0).getAsJsonObject().get("email").getAsString());
        // Returns null while the app's pending list is empty, so the poll keeps waiting until the
        // app has fetched the invite, then checks its address.
        assertTrue(await(() -> FamilyHelper.getInstance().getPendingInvites().isEmpty() ? null
                : FamilyHelper.getInstance().getPendingInvites().get(0).getUserName().equals("bob@example.com")));

        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        // Waits until the hub has its three tabs before selecting one.
        TabLayout tabs = await(() -> {
            TabLayout shown = hub.findViewById(R.id.tablayout);
            return shown != null && shown.getTabCount() == 3 ? shown : null;
        });
        // Index 2 is the third tab, the members page.
        tabs.getTabAt(2).select();
        View invited = await(() -> Ui.withText(hub.getWindow().getDecorView(), "bob@example.com"));
        // The row's menu is found through the parent of the view that shows the address.
        ActionMenuView menu = ((View) invited.getParent()).findViewById(R.id.familymember_singlemember_menu);
        // performIdentifierAction returns true only when the item was found and handled.
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menuid_familyinvite_remove, 0));
        // The removal has to reach the server, so the test polls its invite list until it is
        // empty.
        await(() -> FamilyEndpoints.familyOf("alice").getAsJsonArray("invites").size() == 0 ? Boolean.TRUE : null);
    }
}
