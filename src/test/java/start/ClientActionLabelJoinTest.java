/*
 * Makes an account that owns an album "Lalibela" holding one picture on the server, shares the
 * album to get a join link, then signs in a second user who runs the label/join client action with
 * the link's last path segment as token. The test starts the launched activity, checks the join
 * prompt and taps Join. It then checks that the album screen opens on Lalibela and that the second
 * user's labels now hold it.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.SharedAlbumsScreen;
import com.google.gson.JsonParser;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Client actions of the highlights cards: an album's link (label/join) opens the shared albums, which ask
 * to join it (LabelJoinerController); joined, the album is the user's shared album and opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ClientActionLabelJoinTest {

    private static final String ACTIONS = "http://localhost:" + ProductServer.DEFAULT_PORT + "/client-action/";

    @Test
    public void aLabelJoinActionJoinsTheSharedAlbum() throws Exception {
        ProductServer server = ProductServer.start();
        ProductServer.Account ann = server.addAccount("ann", "secret");
        String key = server.openSession(ann);
        // The picture is stored first and its result handed to saveLabel, so the album already
        // holds that picture when it is shared.
        LabelsTest.saveLabel(key, "Lalibela", "omh", MediaSyncTest.storeOnServer(key, "church.jpg",
                "the bytes of church.jpg".getBytes(StandardCharsets.UTF_8)));
        // Saving a set for the album's labelid returns JSON whose url field holds the share link.
        String link = JsonParser.parseString(Browse.post("/sapi/media/set?action=save&validationkey=" + key,
                "{\"data\":{\"set\":{\"labelid\":" + ClientEndpoints.labelField(ann, "Lalibela", "labelid") + "}}}"))
                .getAsJsonObject().get("url").getAsString();

        Activity main = SignedIn.mainScreen("ben", "secret", "Ben", true);
        // The token is the link's text after its last slash; for ".../abc" that is "abc".
        ClientActionFactory.create(main).createClientAction(ACTIONS + "label/join/?joinLabelToken="
                + link.substring(link.lastIndexOf('/') + 1) + "&sourceName=Lalibela&sourceTypes=picture").execute();
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity shared = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(SharedAlbumsScreen.class, shared.getClass());

        View widget = shared.findViewById(R.id.familyjoinerwidget);
        assertEquals("Join Lalibela?", ((TextView) widget.findViewById(R.id.txt_familyjoiner)).getText().toString());
        // Join is looked up inside the joiner widget only, so text elsewhere on the screen cannot
        // match.
        Ui.withText(widget, "Join").performClick();
        Intent album = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(AndroidAlbumCollectionScreen.class.getName(), album.getComponent().getClassName());
        assertEquals("Lalibela", album.getStringExtra("EXTRA_LABEL_NAME"));
        // Server side, the second user must now list exactly this one label.
        assertEquals(List.of("Lalibela"), ClientEndpoints.labelNames(server.account("ben", "secret")));
    }
}
