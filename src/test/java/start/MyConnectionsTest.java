/*
 * The test flips the new-connection alert checkbox on My connections, finishes the screen and
 * opens it again to check that the choice was kept.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMyConnectionsScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The signed-in user opens My connections; it shows its header and the user switches the
 * new-connection alerts; the choice is kept when the screen opens again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MyConnectionsTest {

    @Test
    public void theUserSwitchesTheConnectionAlerts() throws Exception {
        SignedIn.mainScreen("fred", "secret");
        Activity connections = SignedIn.open(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        assertEquals(AndroidMyConnectionsScreen.class, connections.getClass());
        System.out.println("my connections: " + StartRunner.visibleTexts(connections));
        assertEquals(connections.getString(R.string.my_connections_header_title),
                ((TextView) connections.findViewById(R.id.my_connections_header_title)).getText().toString());

        CheckBox alerts = connections.findViewById(R.id.my_connections_alert_checkbox);
        // The starting state is recorded rather than assumed, so the test holds whether the alerts
        // begin on or off.
        boolean before = alerts.isChecked();
        alerts.performClick();
        // Finishing first makes the next open build a fresh screen, so the value can only come
        // from what was stored.
        connections.finish();

        Activity again = SignedIn.open(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        // A fresh screen showing the opposite of the starting state proves the click's change was
        // kept.
        assertNotEquals(before, ((CheckBox) again.findViewById(R.id.my_connections_alert_checkbox)).isChecked());
    }
}
