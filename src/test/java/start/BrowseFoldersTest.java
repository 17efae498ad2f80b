package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.ProductServer;

/** Issue 7, job 1: the Folders tab browses the account's cloud folders; create, open, rename, delete one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BrowseFoldersTest {

    @Test
    public void theFoldersTabCreatesOpensRenamesAndDeletesAFolder() throws Exception {
        Activity main = openMain();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        Ui.await(() -> StartRunner.visibleTexts(main).isEmpty() ? null : main);
        System.out.println("folders tab: " + StartRunner.visibleTexts(main));
        assertFalse(main.isFinishing());

        answer(main, R.id.menuid_create_folder, "Trips");
        View trips = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        System.out.println("created: " + StartRunner.visibleTexts(main));
        clickItem(trips);
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips") ? main : null);
        System.out.println("opened: " + StartRunner.visibleTexts(main));
        assertFalse(StartRunner.visibleTexts(main).contains("folders_modified_date"));

        answer(main, R.id.menuid_rename_folder, "Travels");
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Travels") ? main : null);
        System.out.println("renamed: " + StartRunner.visibleTexts(main));

        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(R.id.menuid_delete_folder);
        AlertDialog confirm = (AlertDialog) Ui.await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> StartRunner.visibleTexts(main).contains("root_folder_view_empty_page_title") ? main : null);
        System.out.println("deleted: " + StartRunner.visibleTexts(main));
        assertFalse(StartRunner.visibleTexts(main).contains("Travels"));
    }

    /** Picks the menu item and types the name into the dialog it opens. */
    static void answer(Activity activity, int menuId, String name) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(menuId);
        AlertDialog dialog = (AlertDialog) Ui.await(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null);
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the list row that holds the view. */
    static void clickItem(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static Activity openMain() throws Exception {
        ProductServer.start().addAccount("alice", "secret");
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        Ui.withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = Ui.await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText("alice");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        assertNotNull(Ui.await(() -> shadowOf(login.getApplication()).getNextStartedActivity()));
        return StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
    }
}
