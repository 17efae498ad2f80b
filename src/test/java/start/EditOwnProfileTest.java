package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.SimpleEditProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.FamilyEndpoints;
import server.ProductServer;

/**
 * On the family screen's members page the user picks "Edit profile" on their own row; the app opens
 * SimpleEditProfileActivity, the user changes their first name and saves: the server holds the new name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditOwnProfileTest {

    @Test
    public void aMemberRenamesThemselvesFromTheFamilyScreen() throws Exception {
        ProductServer.Account[] dana = new ProductServer.Account[1];
        SignedIn.mainScreen("dana", "secret", account -> {
            account.profile.put("firstname", "Dana");
            account.profile.put("acceptedtermsandconditions", true);
            FamilyEndpoints.makeFamily(account);
            dana[0] = account;
        });
        Activity hub = FamilyManageTest.membersPage();
        Ui.inFront(hub); // the app opens the screen only while the user sees it

        View row = await(() -> Ui.withText(hub.getWindow().getDecorView(), "Dana"));
        ActionMenuView menu = ((View) row.getParent()).findViewById(R.id.familymember_singlemember_menu);
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menuid_member_me_edit_profile, 0));
        Intent toEdit = Ui.started(next ->
                SimpleEditProfileActivity.class.getName().equals(next.getComponent().getClassName()));
        Activity edit = Robolectric.buildActivity(SimpleEditProfileActivity.class, toEdit).setup().get();

        await(() -> PersonalInfoTest.field(edit.getWindow().getDecorView(), "First name")).setText("Daniela");
        shadowOf(edit).clickMenuItem(R.id.menuid_edit_profile_confirm);
        await(() -> "Daniela".equals(dana[0].profile.get("firstname")) ? true : null);
        assertEquals("Daniela", dana[0].profile.get("firstname"));
    }
}
