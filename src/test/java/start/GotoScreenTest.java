package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidMyConnectionsScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import server.ProductServer;

/**
 * Client actions: the server's link to a screen (client-action/screen/?screen=myconnections, as a
 * highlights card carries it) taken as the app's client action opens that screen (ScreenRouter's route); a link to
 * the albums opens the main screen on its albums tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GotoScreenTest {

    @Test
    public void screenLinksOpenTheirScreens() throws Exception {
        Activity main = SignedIn.mainScreen("gus", "secret");
        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/screen/?screen=myconnections").execute();
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Activity connections = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(AndroidMyConnectionsScreen.class, connections.getClass());
        assertEquals(connections.getString(R.string.my_connections_header_title),
                ((TextView) connections.findViewById(R.id.my_connections_header_title)).getText().toString());

        // A link to a tab of the main screen (the albums) opens the main screen on that tab.
        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/screen/?screen=albums").execute();
        Intent toMain = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AndroidMainScreen albums = Robolectric.buildActivity(AndroidMainScreen.class, toMain).setup().get();
        BottomNavigationView tabs = albums.findViewById(R.id.bottom_navigation_view);
        assertEquals(R.id.navigation_bar_album, tabs.getSelectedItemId());
    }
}
