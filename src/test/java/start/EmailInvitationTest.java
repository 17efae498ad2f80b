/*
 * Runs under the mcc080 qualifier so resources from values-mcc080 apply. The flow signs in an
 * account that has the "email" field set and no addresses, opens the bottom bar's second item,
 * waits for the invitation title, saves an address through the dialog, and then checks the toast,
 * the server profile and the new title. The account that is created inside the sign-in callback is
 * captured so its server profile can be read at the end.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import server.ProductServer;

/**
 * In the build that invites users to give their e-mail address (values-mcc080), a user without one finds the
 * invitation card in Highlights after the login, gives an address there, and the server keeps it as the account's
 * address; the card then asks to validate it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc080")
public class EmailInvitationTest {

    @Test
    public void theUserWithoutAnAddressIsInvitedToGiveOne() throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back the account it is given.
        ProductServer.Account[] ivan = new ProductServer.Account[1];
        Activity main = SignedIn.mainScreen("ivan", "secret", account -> {
            account.fields.put("email", true);
            ivan[0] = account;
        });
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Item index 1 of the bottom bar is the Highlights tab that shows the invitation card.
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        // Advancing the main looper by 500 ms runs the work the tab switch posted before the title
        // is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // isShown is false while the view or any ancestor is hidden, so a title that exists but is
        // not yet on screen is not accepted.
        TextView title = Ui.await(() -> {
            TextView shown = main.findViewById(R.id.email_invitation_title);
            return shown != null && shown.isShown() ? shown : null;
        });
        System.out.println("highlights: " + StartRunner.visibleTexts(main));
        assertEquals(main.getString(R.string.email_invitation_title_no_emails), title.getText().toString());

        main.findViewById(R.id.email_invitation_save_button).performClick();
        // The latest dialog could be an older one or not an AlertDialog, so both the type and
        // isShowing are checked before casting.
        AlertDialog dialog = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        // The address field has no id in use here, so it is found by walking the dialog's view
        // tree.
        EditText address = Ui.await(() -> editText(dialog.getWindow().getDecorView()));
        address.setText("ivan@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String said = Ui.await(() -> ShadowToast.getTextOfLatestToast());
        System.out.println("saved: " + said);
        assertEquals("Your e-mail address is now ivan@example.com", said);
        // Reads the profile the server keeps for the captured account; the new address is expected
        // as the first entry of "emails".
        JsonObject saved = ((JsonArray) ivan[0].profile.get("emails")).get(0).getAsJsonObject();
        assertEquals("ivan@example.com", saved.get("address").getAsString());
        // The same title view changes after saving, so polling goes on until it reads the
        // not-yet-validated text.
        Ui.await(() -> main.getString(R.string.email_invitation_title_not_yet_validated).contentEquals(title.getText()) ? true : null);
        System.out.println("highlights: " + StartRunner.visibleTexts(main));
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText found among its children in order, and null for a leaf or a tree that has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
