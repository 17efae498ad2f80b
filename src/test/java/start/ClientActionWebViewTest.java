package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.ui.webview.BaseWebView;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * Issue 35, client actions of the highlights cards: a card's web page (webview/open with its address and title) opens
 * in the app's web view under that title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ClientActionWebViewTest {

    @Test
    public void aWebViewActionOpensThePage() throws Exception {
        Activity main = SignedIn.mainScreen("wes", "secret");
        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/webview/open?url=" + URLEncoder.encode("https://example.com/tips?page=2", StandardCharsets.UTF_8)
                + "&title=Tips").execute();

        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(BaseWebView.class.getName(), next.getComponent().getClassName());
        AppCompatActivity page = Robolectric.buildActivity(BaseWebView.class, next).setup().get();
        assertEquals("Tips", page.getSupportActionBar().getTitle().toString());
        WebView web = Browse.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/tips?page=2", Ui.await(() -> shadowOf(web).getLastLoadedUrl()));
    }
}
