package start;

import com.gallavio.client.controller.Controller;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Background work, in the build that invites users to give their e-mail address (values-mcc080): a user whose address
 * still awaits validation logs in; the app schedules the invitation check (ZalleRiaNotificationWorker), which, when it
 * runs, reads the user's addresses from the server and keeps that one awaits validation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc080")
public class ZalleRiaNotificationWorkerTest {

    @Test
    public void theCheckFindsTheAddressAwaitingValidation() throws Exception {
        SignedIn.mainScreen("zeno", "secret", account -> {
            account.fields.put("email", true);
            JsonObject email = new JsonObject();
            email.addProperty("address", "zeno@example.com");
            email.addProperty("status", "not yet validated");
            email.addProperty("principal", true);
            JsonArray emails = new JsonArray();
            emails.add(email);
            account.profile.put("emails", emails);
        });

        // This build checks at once (no delay): the work runs and keeps what it found.
        Ui.await(() -> Controller.getInstance().getConfiguration().isZalleRiaPending() ? Boolean.TRUE : null);
    }
}
