/*
 * Covers sending the app's log. One test presses Send log in the settings, then checks the final
 * toast and what the test server stored for the account. Two tests drive an OkHttp-backed upload
 * transfer directly, one with POST to the client-log route and one with PUT to a route registered
 * in the test, and check status 200 and the body that arrived. The last checks that a
 * TransferFactory's createUpload returns the upload its provider hands out.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static start.Ui.await;

import android.app.Activity;
import android.widget.Button;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.net.OkHttpConnection;
import app.transfer3.Transfer2;
import app.transfer3.TransferFactory;
import app.transfer3.TransferProvider;
import server.ClientEndpoints;
import server.ProductServer;

/**
 * In the settings (the build that shows the monitor part) the user presses "Send log": the app's log reaches the
 * server (device details, then the app's own log), and the app says it has been sent. The log goes out on an
 * upload transfer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc011")
public class SendLogTest {

    @Test
    public void theUserSendsTheLogFromTheSettings() throws Exception {
        SignedIn.mainScreen("sam", "secret");
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        Button sendLog = (Button) Ui.withText(settings.getWindow().getDecorView(), "Send log");
        sendLog.performClick();

        // The lambda yields null both for the interim "Sending the log…" toast and for no toast
        // yet, so the await waits past them and returns the next text for the assertion below.
        String shown = await(() -> "Sending the log…".equals(ShadowToast.getTextOfLatestToast()) ? null
                : ShadowToast.getTextOfLatestToast());
        assertEquals("The log has been sent", shown);
        String log = new String(ClientEndpoints.clientLogs.get("sam"), StandardCharsets.UTF_8);
        // Only the last 600 characters are printed; Math.max keeps the start at 0 when the log is
        // shorter.
        System.out.println("log received: " + log.substring(Math.max(0, log.length() - 600)));
        assertTrue(log.contains("Device model: "));
        assertTrue(log.contains("[SendLogHandler] Sending log"));
    }

    /** A log handed over as a buffered stream (one that supports marks, never marked) reaches the server whole. */
    @Test
    public void aBufferedLogStreamIsSent() throws Exception {
        // The account added here has its credentials sent as Basic auth below, and the stored log
        // is then looked up under that account's name.
        ProductServer.start().addAccount("bea", "secret");
        Transfer2 upload = OkHttpConnection.fromConfiguration(Controller.getInstance().getConfiguration());
        upload.setDestination("http://localhost:" + ProductServer.DEFAULT_PORT + "/client-log");
        upload.setMethod("POST");
        upload.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("bea:secret".getBytes(StandardCharsets.UTF_8)));
        byte[] log = "a short log".getBytes(StandardCharsets.UTF_8);
        // The declared length, 11 bytes for "a short log", matches the stream's whole content, so
        // the full text is expected on the server.
        upload.uploadStream(new BufferedInputStream(new ByteArrayInputStream(log)), log.length);
        assertEquals(200, upload.getStatusCode());
        assertEquals("a short log", new String(ClientEndpoints.clientLogs.get("bea"), StandardCharsets.UTF_8));
    }

    /** A transfer set to PUT sends a PUT with its stream. */
    @Test
    public void aPutTransferSendsItsStream() throws Exception {
        String[] received = new String[1];
        // The handler writes the body into a one-element array because a lambda can only capture
        // effectively final locals; the test reads it back after the upload.
        ProductServer.start().route("PUT", "/put-log", null, call -> {
            received[0] = new String(call.body, StandardCharsets.UTF_8);
            return ProductServer.Reply.data(true);
        });
        Transfer2 upload = OkHttpConnection.fromConfiguration(Controller.getInstance().getConfiguration());
        upload.setDestination("http://localhost:" + ProductServer.DEFAULT_PORT + "/put-log");
        upload.setMethod("PUT");
        byte[] log = "a short log".getBytes(StandardCharsets.UTF_8);
        upload.uploadStream(new ByteArrayInputStream(log), log.length);
        assertEquals(200, upload.getStatusCode());
        assertEquals("a short log", received[0]);
    }

    @Test
    public void theFactoryHandsOutAnUploadForAnUpload() throws Exception {
        // A dynamic proxy implements Transfer2 with every call returning null; only its identity
        // matters below.
        Transfer2 upload = (Transfer2) Proxy.newProxyInstance(Transfer2.class.getClassLoader(),
                new Class<?>[]{Transfer2.class}, (proxy, method, args) -> null);
        // The factory is an empty anonymous subclass with nothing overridden, so createUpload runs
        // its own code against the provider set next.
        TransferFactory factory = new TransferFactory() {
        };
        factory.setProvider(new TransferProvider() {
            public Transfer2 upload() { return upload; }
            public Transfer2 download() { return null; }
            public Transfer2 sync() { return null; }
        });
        // assertSame demands the very object the provider's upload() returned, not an equal one,
        // and not the download or sync result, both null here.
        assertSame(upload, factory.createUpload("http://localhost/log"));
    }
}
