package start;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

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

/** Issue 5: a member (not the owner) leaves the family from its members page (ExitFamilyTask). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyExitTest {

    @Test
    public void aMemberLeavesTheFamily() throws Exception {
        ProductServer server = ProductServer.start();
        JsonObject family = FamilyEndpoints.makeFamily(server.addAccount("alice", "secret"), server.addAccount("bob", "pw"));
        SignedIn.mainScreen("bob", "pw", "Bob", true);
        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        TabLayout tabs = await(() -> {
            TabLayout shown = hub.findViewById(R.id.tablayout);
            return shown != null && shown.getTabCount() == 3 ? shown : null;
        });
        tabs.getTabAt(2).select();
        await(() -> Ui.withText(hub.getWindow().getDecorView(), "alice"));

        shadowOf(hub).clickMenuItem(R.id.menu_exit_family);
        AlertDialog dialog = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> family.getAsJsonArray("users").size() == 1 ? Boolean.TRUE : null);
        assertNull(FamilyEndpoints.familyOf("bob"));

        // the hub offers to create a family again
        assertTrue(await(() -> {
            View create = hub.findViewById(R.id.frafamilycreate_button);
            return create != null && create.isShown() ? Boolean.TRUE : null;
        }));
    }
}
