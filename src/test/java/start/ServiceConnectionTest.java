/*
 * Runs the whole connect-and-disconnect flow against the test server's connection endpoints. The
 * server offers a service and a start run syncs it. The test then walks My connections, the
 * service settings screen, the authenticator and back. Robolectric only records activities started
 * for result, so the test builds each next screen from the recorded intent and hands results back
 * itself. A second start run follows, and the same row then opens the view-connection screen,
 * where disconnecting is confirmed and polled on the server. Each wait goes through Ui.await;
 * conditions that are false are mapped to null so it keeps waiting.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidServiceAuthenticatorScreen;
import com.gallavio.android.activities.AndroidServiceSettingsScreen;
import com.gallavio.android.activities.AndroidServiceViewConnectionScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import server.ConnectionsEndpoints;

/**
 * My connections with a service that the server lists. The app's start syncs the services;
 * the user taps Dropbox, activates its import, connects on the service's page in the authenticator,
 * and the import is activated: the server holds the connection. At the next start the row is
 * checked and opens the view-connection screen with the connected account, where the user
 * disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ServiceConnectionTest {

    @Test
    public void theUserConnectsAListedService() throws Exception {
        // The offer must exist before the first start run, since that run is what syncs the listed
        // services into the app.
        ConnectionsEndpoints.offer("dropbox", "Dropbox", List.of("picture", "video"));
        SignedIn.mainScreen("fred", "secret");
        StartRunner.run(null, Collections.emptyMap(), 60_000);

        // Opens My connections only after the sync, so the offered service's row can appear.
        Activity connections = SignedIn.open(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        Activity settings = tapRow(connections, AndroidServiceSettingsScreen.class);
        settings.findViewById(R.id.servicesettings_activate_button).performClick();
        // Robolectric records the authenticator start without launching it; the captured intent is
        // reused twice, to build the screen and to route its result back.
        ShadowActivity.IntentForResult toAuth = Ui.await(() -> shadowOf(settings).getNextStartedActivityForResult());
        Activity auth = Robolectric.buildActivity(AndroidServiceAuthenticatorScreen.class, toAuth.intent).setup().get();
        // Waits until the authenticator's WebView has been asked to load its URL; that URL's query
        // is what the service page's form would post back.
        String authUrl = Ui.await(() -> shadowOf(findWebView(auth.getWindow().getDecorView())).getLastLoadedUrl());
        connectOnServicePage(authUrl, "fred@dropbox");
        // Backing out ends the authenticator, and the assertion below expects it to finish with
        // RESULT_OK.
        auth.onBackPressed();
        Ui.await(() -> auth.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Results are not routed between shadow activities automatically, so the settings screen
        // gets the OK result by hand, matched to the original request intent.
        shadowOf(settings).receiveResult(toAuth.intent, Activity.RESULT_OK, null);
        Ui.await(() -> settings.isFinishing() ? true : null);
        // The server side is checked directly: the connection records the posted account and has
        // importing switched on.
        assertEquals("fred@dropbox", ConnectionsEndpoints.connection("fred", "dropbox").accountName);
        assertEquals(true, ConnectionsEndpoints.connection("fred", "dropbox").importing);

        // A second start run picks up the new connection, so the same row now opens the
        // view-connection screen instead of settings.
        StartRunner.run(null, Collections.emptyMap(), 60_000);
        Activity again = SignedIn.open(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);
        Activity view = tapRow(again, AndroidServiceViewConnectionScreen.class);
        assertEquals("fred@dropbox", ((TextView) view.findViewById(R.id.serviceviewconnection_account)).getText().toString());

        view.findViewById(R.id.serviceviewconnection_disconnect_button).performClick();
        // Requiring isShowing keeps an earlier, dismissed dialog from being taken as the
        // confirmation.
        AlertDialog confirm = Ui.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Disconnecting reaches the server asynchronously, so the test polls until the connection
        // is gone.
        Ui.await(() -> ConnectionsEndpoints.connection("fred", "dropbox") == null ? true : null);
        assertNull(ConnectionsEndpoints.connection("fred", "dropbox"));
    }

    /** Taps the Dropbox row of My connections; returns the screen it opens. */
    private static <T extends Activity> T tapRow(Activity connections, Class<T> screen) throws Exception {
        // Finds the row by the service's label text and clicks it as the list's item click does.
        ListView list = connections.findViewById(R.id.my_connections_list);
        View name = Ui.await(() -> Ui.withText(list, "Dropbox"));
        View row = name;
        // Climbs from the label to the list's direct child, so position and click use the row view
        // the adapter made, not the inner label.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowActivity.IntentForResult next = Ui.await(() -> shadowOf(connections).getNextStartedActivityForResult());
        // Fails early if the row opened a different screen than the caller expects.
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next.intent).setup().get();
    }

    /**
     * Depth-first search of the view tree; the first WebView in child order wins, and null means
     * there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user's sign-in on the service's page (the WebView loads nothing here), as its form posts it. */
    private static void connectOnServicePage(String authUrl, String account) throws Exception {
        // The URL must contain '?': the part before it is the endpoint, and without one
        // substring(0, -1) throws.
        HttpURLConnection post = (HttpURLConnection) new URL(authUrl.substring(0, authUrl.indexOf('?'))).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        // The query is reused as the form body as it stands; only the account is encoded, so an
        // account a@b is sent as account=a%40b.
        String form = authUrl.substring(authUrl.indexOf('?') + 1) + "&account=" + URLEncoder.encode(account, "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; anything but 200 fails the test.
        assertEquals(200, post.getResponseCode());
    }
}
