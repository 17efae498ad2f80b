package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import server.DataEndpoints;
import server.ProductServer;

/**
 * Issue 12, tooltips: the user's plan has collages; the app posts its "make a collage" notification (as
 * CollageNotificationWorker does); the user taps it: the main screen's gallery starts picking pictures for a collage
 * and the collage tooltip shows at its "Next" button (TooltipsFacade.collageTooltip).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CollageTooltipTest {

    @Test
    public void theCollageNotificationOpensTheGalleryWithTheCollageTooltip() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("cleo", "secret"), "collage", "active");
        Browse.galleryWithScreenshots("cleo", "secret", Color.RED, Color.BLUE);
        Controller.getInstance().getNotificationController().showCollageNotification();
        Notification collage = Work.notified(21, "collage", Controller.ScreenID.HOME_SCREEN_ID);

        Intent[] opens = shadowOf(collage.contentIntent).getSavedIntents();
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, opens[opens.length - 1]).setup().get();
        String tooltipText = ((TextView) LayoutInflater.from(main).inflate(R.layout.layout_tooltip_collage_discovery, null)).getText().toString();
        View tooltip = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            List<View> windows = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
            for (View window : windows) {
                View shown = window != main.getWindow().getDecorView() ? Ui.withText(window, tooltipText) : null;
                if (shown != null && shown.isShown()) {
                    return shown;
                }
            }
            return null;
        });
        assertNotNull(tooltip);
        assertNotNull(main.findViewById(R.id.menuid_fab_multiselect_next));
    }
}
