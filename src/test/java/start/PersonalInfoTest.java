/*
 * Signs in a server account whose profile has a first name and whose e-mail field is flagged
 * editable. It then edits both values from the account settings screen and checks the server's
 * stored profile, not only the screen. The account is captured from the setup lambda, so later
 * waits can poll the same ProductServer.Account object the server writes into. The name is saved
 * through the screen's confirm menu item, and the e-mail through a dialog holding an edit text.
 * field walks the view tree to find a form input by its hint.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.ProductServer;

/**
 * In the account settings' personal info tab the user changes the first name and saves it, then
 * changes the e-mail address (the server lets the e-mail be edited, so the e-mail validation part handles it);
 * the server keeps both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PersonalInfoTest {

    @Test
    public void theUserChangesTheNameAndTheEmailAddress() throws Exception {
        // A one-element array because a lambda can only capture effectively final locals; the
        // setup callback fills slot 0.
        ProductServer.Account[] erin = new ProductServer.Account[1];
        SignedIn.mainScreen("erin", "secret", account -> {
            account.profile.put("firstname", "Erin");
            account.fields.put("email", true);
            erin[0] = account;
        });
        Activity account = SignedIn.open(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        // Retries until a row hinted "First name" is found under the decor view.
        EditText firstName = await(() -> field(account.getWindow().getDecorView(), "First name"));
        System.out.println("personal info: " + StartRunner.visibleTexts(account));
        assertEquals("Erin", firstName.getText().toString());

        firstName.setText("Erina");
        shadowOf(account).clickMenuItem(R.id.menuid_edit_profile_confirm);
        // Polls the server's copy of the profile, not the screen, so the save is shown to have
        // reached the server.
        await(() -> "Erina".equals(erin[0].profile.get("firstname")) ? true : null);

        account.findViewById(R.id.btn_change_email_address).performClick();
        // Waits for the latest dialog to be showing and to contain the edit text, so that an
        // earlier dialog without that field is not picked up.
        Dialog dialog = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_edit_text) != null
                ? ShadowDialog.getLatestDialog() : null);
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText("erin@example.com");
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        // The server keeps e-mails as a JSON array of objects with an "address"; await waits until
        // the array exists, and its first entry must be the new address.
        JsonArray emails = await(() -> (JsonArray) erin[0].profile.get("emails"));
        assertEquals("erin@example.com", emails.get(0).getAsJsonObject().get("address").getAsString());
        TextView shown = account.findViewById(R.id.email_validation_main_email_text);
        // The screen's main e-mail line must also come to show the new address.
        await(() -> shown.getText().toString().equals("erin@example.com") ? true : null);
        System.out.println("personal info: " + StartRunner.visibleTexts(account));
    }

    /** The input of the form row whose hint is the label. */
    static EditText field(View view, String label) {
        // A row matches when it is a TextInputLayout whose hint has the same characters as the
        // label; its inner EditText is returned.
        if (view instanceof TextInputLayout && label.contentEquals(((TextInputLayout) view).getHint())) {
            return ((TextInputLayout) view).getEditText();
        }
        // Depth-first search in child order: the first matching row wins. A view that is not a
        // ViewGroup skips the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing in this subtree matches, which lets the caller's await keep polling.
        return null;
    }
}
