/*
 * Logs carol in on the product server, starts the e-mail request screen directly through
 * StartRunner, types an address and taps Save, then checks that the server profile's first e-mail
 * is that address and that the screen is finishing.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.ProductServer;

/**
 * After a real login the e-mail request screen (the startup flow's EMAIL_REQUEST phase,
 * opened here by its activity as this brand turns the phase off) saves the typed address on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EmailRequestTest {

    @Test
    public void theTypedAddressIsSavedOnTheServer() throws Exception {
        ProductServer.Account account = ProductServer.start().addAccount("carol", "secret");
        SignedIn.logIn("carol", "secret");

        Activity screen = StartRunner.run(AndroidEmailRequestScreen.class.getName(), Collections.emptyMap(), 60_000);
        // Makes sure StartRunner returned the e-mail request screen itself and not another
        // activity.
        assertEquals(AndroidEmailRequestScreen.class, screen.getClass());
        // Clearing the activities started earlier means the await below only sees the one that
        // Save starts.
        shadowOf(screen.getApplication()).clearNextStartedActivities();
        ((EditText) screen.findViewById(R.id.emailrequestscreen_lblemail)).setText("carol@example.com");
        withText(screen.getWindow().getDecorView(), "Save").performClick();

        // The next started activity marks the end of the save, so the profile is read only after
        // it appears.
        Intent next = await(() -> shadowOf(screen.getApplication()).getNextStartedActivity());
        System.out.println("email request: -> " + next.getComponent().getClassName());
        JsonArray emails = (JsonArray) account.profile.get("emails");
        assertEquals("carol@example.com", emails.get(0).getAsJsonObject().get("address").getAsString());
        assertTrue(screen.isFinishing());
    }
}
