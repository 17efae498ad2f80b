package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;

import com.gallavio.client.controller.Controller;
import com.gallavio.ui.webview.BaseWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import server.ProductServer;

/**
 * Issue 17, TV panel: in the build that offers it (values-mcc270), the TV panel invitation (the notification that
 * MediaSyncAction shows) opens the main screen, which opens the panel's page, the msisdn request url on the app's
 * server, in a web view (TvPanelLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc270")
public class TvPanelTest {

    @Test
    public void theTvPanelInvitationOpensThePanelPage() throws Exception {
        SignedIn.mainScreen("tina", "secret", null, true);
        Controller.getInstance().getNotificationController().showTvPanelNotification();
        assertEquals("http://localhost:" + ProductServer.DEFAULT_PORT + "/tv-panel",
                pageOpenedBy(Work.notified(12, "TV", Controller.ScreenID.SPLASH_SCREEN_ID)));
    }

    /** The user taps the notification: the app starts as its intent says and shows a page in a web view, whose url this is. */
    static String pageOpenedBy(Notification posted) throws Exception {
        Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
        Intent tapped = intents[intents.length - 1];
        Map<String, String> extras = new HashMap<>();
        tapped.getExtras().keySet().stream().filter(key -> tapped.getExtras().get(key) instanceof String)
                .forEach(key -> extras.put(key, tapped.getStringExtra(key)));
        Activity panel = StartRunner.run(tapped.getComponent().getClassName(), extras, 30_000);
        assertEquals(BaseWebView.class, panel.getClass());
        WebView page = Ui.await(() -> Browse.find(panel.getWindow().getDecorView(), WebView.class));
        return Ui.await(() -> shadowOf(page).getLastLoadedUrl());
    }
}
