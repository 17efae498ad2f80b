package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMyConnectionsScreen;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.ProductServer;

/**
 * Issue 11, client actions: the server's link to a screen (client-action/screen/?screen=myconnections, as a
 * highlights card carries it) taken as the app's client action opens that screen (ScreenRouter's route).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GotoScreenTest {

    @Test
    public void aScreenLinkOpensMyConnections() throws Exception {
        Activity main = SignedIn.mainScreen("gus", "secret");
        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/screen/?screen=myconnections").execute();
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity connections = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(AndroidMyConnectionsScreen.class, connections.getClass());
        assertEquals(connections.getString(R.string.my_connections_header_title),
                ((TextView) connections.findViewById(R.id.my_connections_header_title)).getText().toString());
    }
}
