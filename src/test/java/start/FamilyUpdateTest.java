package start;

import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.FamilyEndpoints;
import server.ProductServer;

/**
 * A member changes the first name in the account settings; the family's members page, still open, is
 * updated from the server (UpdateFamilyTask on the profile update) and lists the new name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyUpdateTest {

    @Test
    public void aMembersNewNameReachesTheFamilyPage() throws Exception {
        ProductServer server = ProductServer.start();
        FamilyEndpoints.makeFamily(server.addAccount("alice", "secret"), server.addAccount("bob", "pw"));
        SignedIn.mainScreen("bob", "pw", "Bob", true);
        Activity hub = FamilyManageTest.membersPage();
        View root = hub.getWindow().getDecorView();
        await(() -> Ui.withText(root, "Bob"));

        Activity account = SignedIn.open(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        EditText firstName = await(() -> ((EditText) Ui.withText(account.getWindow().getDecorView(), "Bob")));
        firstName.setText("Robert");
        shadowOf(account).clickMenuItem(R.id.menuid_edit_profile_confirm);
        await(() -> Ui.withText(root, "Robert"));
    }
}
