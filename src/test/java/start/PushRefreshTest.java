package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.dal.PlansRepository;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import server.ProductServer;

/**
 * Push handlers: the data pushes that PushHandlerFactory hands to a refresh, each handed to the manifest's
 * messaging service as FCM does. A plan bought on another device: the "subscription" push refreshes the gallery, music
 * and files, and with them the plans, which then name the bought plan as the user's. PushFamilyTest, PushLabelTest and
 * PushHighlightsTest take the other pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushRefreshTest {

    @Test
    public void aSubscriptionPushRefreshesThePlans() throws Exception {
        ProductServer.Account sue = signedIn("sue");

        Browse.post("/sapi/subscription?action=save&validationkey=" + ProductServer.start().openSession(sue),
                "{\"data\":{\"subscription\":{\"plan\":\"plus\"}}}");
        push(Map.of("type", "subscription"));

        runRefresh(new int[] {2048, 512, 256});
        assertNotNull(Ui.await(() -> currentPlan("plus")));
    }

    static ProductServer.Account signedIn(String user) throws Exception {
        Ui.connectNetwork();
        SignedIn.mainScreen(user, "secret", null, true);
        // the refreshes of the start and the login are over (a refresh asked for while one runs is dropped)
        Ui.await(() -> Work.find("RefreshWork", spec -> !spec.state.isFinished()) == null
                && !Controller.getInstance().getRefreshTrigger().isRunning() ? Boolean.TRUE : null);
        return ProductServer.start().account(user, "secret");
    }

    /** The push reaches the manifest's messaging service. */
    static void push(Map<String, String> data) {
        Robolectric.setupService(GCMMessageListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").setData(data).build());
    }

    /** The refresh that the push queued, for exactly those sources, runs as WorkManager runs it once online. */
    static void runRefresh(int[] plugins) throws InterruptedException {
        WorkSpec refresh = Work.queued("RefreshWork",
                spec -> java.util.Arrays.equals(plugins, spec.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS")));
        assertArrayEquals(plugins, refresh.input.getIntArray("WORK_EXTRA_REFRESHABLE_PLUGINS"));
        if (refresh.state == WorkInfo.State.ENQUEUED) {
            Work.runAfter(refresh, 60_000);
        }
    }

    private static Boolean currentPlan(String name) {
        return PlansRepository.create().findCurrentPlan().map(plan -> name.equals(plan.getName()) ? Boolean.TRUE : null)
                .orElse(null);
    }

    /** The app's notification of that id, once posted. */
    static Notification notification(int id) throws InterruptedException {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(id);
        });
    }
}
