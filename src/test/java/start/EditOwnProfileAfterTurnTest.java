package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.SimpleEditProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.FamilyEndpoints;

/**
 * As EditOwnProfileTest, but the edit screen is recreated (the phone turns) before the user taps save:
 * the screen saves and closes instead of crashing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditOwnProfileAfterTurnTest {

    @Test
    public void aMemberSavesTheirProfileAfterTheScreenTurns() throws Exception {
        SignedIn.mainScreen("dana", "secret", account -> {
            account.profile.put("firstname", "Dana");
            account.profile.put("acceptedtermsandconditions", true);
            FamilyEndpoints.makeFamily(account);
        });
        Activity hub = FamilyManageTest.membersPage();
        Ui.inFront(hub);

        View row = await(() -> Ui.withText(hub.getWindow().getDecorView(), "Dana"));
        ActionMenuView menu = ((View) row.getParent()).findViewById(R.id.familymember_singlemember_menu);
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menuid_member_me_edit_profile, 0));
        Intent toEdit = Ui.started(next ->
                SimpleEditProfileActivity.class.getName().equals(next.getComponent().getClassName()));
        ActivityController<SimpleEditProfileActivity> first = Robolectric.buildActivity(SimpleEditProfileActivity.class, toEdit).setup();
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();
        Activity edit = Robolectric.buildActivity(SimpleEditProfileActivity.class, toEdit).setup(state).get();

        shadowOf(edit).clickMenuItem(R.id.menuid_edit_profile_confirm);
        assertTrue(await(() -> edit.isFinishing() ? true : null));
    }
}
