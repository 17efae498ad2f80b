/*
 * Has one account own a family and fetch an invite link, then signs in a second user who runs the
 * family/invite client action with that link's token. The test starts the activity that the action
 * launched, waits for the joiner icon to show a checkmark, and checks that both users share one
 * family and that no pending invite token remains.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ethiotelecom.androidsync.R;

import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.client.controller.FamilyHelper;
import com.google.gson.JsonParser;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import server.FamilyEndpoints;
import server.ProductServer;

/**
 * Client actions of the highlights cards: a family invitation (family/invite) opens the family hub, which
 * accepts the pending invite (FamilyInviteJoinerController). ClientActionLabelJoinTest joins a shared album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ClientActionFamilyInviteTest {

    /**
     * Base address of the client actions on the local product server; each action path is appended
     * to it.
     */
    private static final String ACTIONS = "http://localhost:" + ProductServer.DEFAULT_PORT + "/client-action/";

    @Test
    public void aFamilyInviteActionJoinsTheFamily() throws Exception {
        ProductServer server = ProductServer.start();
        ProductServer.Account ann = server.addAccount("ann", "secret");
        FamilyEndpoints.makeFamily(ann);
        String token = inviteToken(server, ann);

        Activity main = SignedIn.mainScreen("ben", "secret", "Ben", true);
        ClientActionFactory.create(main).createClientAction(ACTIONS + "family/invite/?familyInvite=" + token).execute();
        // The action starts its activity through the application, so the application's shadow
        // holds the intent, and the test waits until one is there.
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity hub = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(FamilyActivity.class, hub.getClass());

        ImageView joined = hub.findViewById(R.id.familyjoinerwidget_icon);
        Ui.await(() -> joined.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertEquals(R.drawable.status_checkmark, shadowOf(joined.getDrawable()).getCreatedFromResId());
        // assertSame, not assertEquals: both names must map to the very same family object on the
        // server.
        assertSame(FamilyEndpoints.familyOf("ann"), FamilyEndpoints.familyOf("ben"));
        assertNull(FamilyHelper.getInstance().getPendingInviteToken());
    }

    /** The token of the family invitation link that the server hands the family's owner. */
    static String inviteToken(ProductServer server, ProductServer.Account owner) throws Exception {
        String link;
        // The owner's fresh session key authorises the get-link call, and the data field of the
        // JSON reply holds the full invite link.
        try (var in = new URL("http://localhost:" + ProductServer.DEFAULT_PORT + "/sapi/family/invite?action=get-link&validationkey="
                + server.openSession(owner)).openStream()) {
            link = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data").getAsString();
        }
        // Everything after the first "token=" is returned: for ".../invite?token=abc" the +6 skips
        // the six characters of "token=" and gives "abc". Without "token=", indexOf gives -1 and
        // the link minus its first five characters comes back.
        return link.substring(link.indexOf("token=") + 6);
    }
}
