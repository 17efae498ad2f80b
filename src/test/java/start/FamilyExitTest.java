/*
 * Signs in as bob, who shares a family with alice, opens the members page, chooses to leave and
 * confirms. The test then checks that the server's family has lost bob and that the hub offers to
 * create a family again.
 */
package start;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.view.View;


import com.ethiotelecom.androidsync.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.FamilyEndpoints;
import server.ProductServer;

/** A member (not the owner) leaves the family from its members page (ExitFamilyTask). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyExitTest {

    @Test
    public void aMemberLeavesTheFamily() throws Exception {
        ProductServer server = ProductServer.start();
        JsonObject family = FamilyEndpoints.makeFamily(server.addAccount("alice", "secret"), server.addAccount("bob", "pw"));
        SignedIn.mainScreen("bob", "pw", "Bob", true);
        Activity hub = FamilyManageTest.membersPage();
        // Waiting for alice's name makes sure the members have loaded before the menu is used.
        await(() -> Ui.withText(hub.getWindow().getDecorView(), "alice"));

        shadowOf(hub).clickMenuItem(R.id.menu_exit_family);
        FamilyManageTest.confirm();
        // Polls the object that makeFamily returned; the test relies on it showing the server's
        // later changes, with two users dropping to one.
        await(() -> family.getAsJsonArray("users").size() == 1 ? Boolean.TRUE : null);
        assertNull(FamilyEndpoints.familyOf("bob"));

        // the hub offers to create a family again
        assertTrue(await(() -> {
            View create = hub.findViewById(R.id.frafamilycreate_button);
            // isShown is false unless the view and all its parents are visible, so the poll waits
            // until the create offer is actually on screen.
            return create != null && create.isShown() ? Boolean.TRUE : null;
        }));
    }
}
