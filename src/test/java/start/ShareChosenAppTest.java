package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.List;

import analytics.AnalyticsManager;
import server.ClientEndpoints;

/**
 * Share event tracking: a share starts the system chooser with a callback; when the user picks an app the system
 * sends it (with the chosen component) to ShareWithChooserIntentReceiver. An item's share is tracked in the app's
 * analytics (seen through the event debug's toast, as in EditAnalyticsTest); sharing the app itself is also sent to
 * the server as a client event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ShareChosenAppTest {

    @Test
    public void choosingAnAppTracksTheShare() throws Exception {
        FragmentActivity preview = Browse.preview(Browse.galleryWithScreenshots("cora", "secret", Color.GREEN));
        AnalyticsManager.preferences.setDebugMode(true);
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_share));
        menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        Menu share = menu.findItem(R.id.menuid_fragment_share).getSubMenu();
        Ui.await(() -> share.findItem(R.id.menuid_share_via));
        share.performIdentifierAction(R.id.menuid_share_via, 0);
        choose(preview);
        Ui.await(() -> ShadowToast.showedToast("Event: event_shared_with_chooser") ? true : null);

        // Sharing the app from the share-app screen: the server records the client event.
        Activity screen = SignedIn.open(Controller.ScreenID.SHARE_APP_SCREEN_ID);
        SemanticsConfigurationKt.getOrNull(Ui.await(() -> ShareAppTest.node(screen.getWindow().getDecorView(),
                "Share")).getConfig(), SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
        choose(screen);
        List<String> events = Ui.await(() -> ClientEndpoints.clientEvents.get("cora"));
        assertEquals(List.of("event_share_app_shared"), events);
    }

    /** The user picks an app in the chooser: the system fills the chosen component into the callback and sends it. */
    static void choose(Activity from) throws Exception {
        Intent chooser = Ui.await(() -> shadowOf(from.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class);
        callback.sendIntent(from, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.mail", "com.example.mail.Compose")), null, null);
    }
}
