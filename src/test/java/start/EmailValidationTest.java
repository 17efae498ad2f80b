package start;

import static org.junit.Assert.assertEquals;
import static start.Ui.await;

import android.app.Activity;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.EmailEndpoints;
import server.ProductServer;

/**
 * In the account settings' personal info the user whose e-mail address is not validated yet sends the
 * validation e-mail; the server sends it and the screen tells that the address is being validated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EmailValidationTest {

    @Test
    public void theUserSendsTheValidationEmail() throws Exception {
        SignedIn.mainScreen("erin", "secret", account -> {
            account.fields.put("email", true);
            unvalidatedEmail(account, "erin@example.com");
        });
        Activity account = SignedIn.open(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);
        TextView send = await(() -> {
            TextView button = account.findViewById(R.id.email_validation_send_email_button);
            return button != null && button.isShown() && "Send validation e-mail".contentEquals(button.getText()) ? button : null;
        });
        System.out.println("personal info: " + StartRunner.visibleTexts(account));

        send.performClick();
        await(() -> EmailEndpoints.mailsSent.isEmpty() ? null : true);
        assertEquals(Collections.singletonList("erin@example.com"), EmailEndpoints.mailsSent);
        TextView message = account.findViewById(R.id.email_validation_text);
        await(() -> message.getText().toString().startsWith("We sent a validation e-mail to erin@example.com") ? true : null);
        await(() -> "Send the validation e-mail again".contentEquals(send.getText()) ? true : null);
        System.out.println("personal info: " + StartRunner.visibleTexts(account));
    }

    /** The account's profile has the address as its principal e-mail, not yet validated: returns the profile's entry. */
    static JsonObject unvalidatedEmail(ProductServer.Account account, String address) {
        JsonObject email = new JsonObject();
        email.addProperty("address", address);
        email.addProperty("status", "not yet validated");
        email.addProperty("principal", true);
        JsonArray emails = new JsonArray();
        emails.add(email);
        account.profile.put("emails", emails);
        return email;
    }
}
