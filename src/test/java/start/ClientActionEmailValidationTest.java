/*
 * Signs a user in with an unvalidated e-mail address, has the server send a validation mail, finds
 * that mail's token, then runs the validate/email client action with it. The test checks the
 * snackbar text and that the same address object on the server turns "valid".
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import server.EmailEndpoints;
import server.ProductServer;

/**
 * Client actions of the highlights cards: the link of the validation e-mail (validate/email with the mail's
 * token) confirms the address on the server; the app tells the user so (its snackbar).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ClientActionEmailValidationTest {

    @Test
    public void theValidationLinkValidatesTheAddress() throws Exception {
        // A one-element array lets the sign-in lambda hand out the address object it makes, so
        // that later steps can compare against this exact instance.
        JsonObject[] email = new JsonObject[1];
        Activity main = SignedIn.mainScreen("eda", "secret",
                account -> email[0] = EmailValidationTest.unvalidatedEmail(account, "eda@example.com"));
        Browse.post("/sapi/profile/email?action=validate&validationkey="
                + ProductServer.start().openSession(ProductServer.start().account("eda", "secret")), "");
        // The token is matched by identity (==) against the captured address, so only a mail for
        // this user's address counts; orElseThrow fails the test when no token maps to it.
        String token = EmailEndpoints.tokens.entrySet().stream().filter(mail -> mail.getValue() == email[0])
                .map(Map.Entry::getKey).findFirst().orElseThrow();

        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/validate/email?token=" + token).execute();
        Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Your e-mail address is validated."));
        assertEquals("valid", email[0].get("status").getAsString());
    }
}
