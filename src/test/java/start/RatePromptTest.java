package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSingleHighlightView;
import com.gallavio.client.controller.Controller;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * Issue 35: the app-rating prompt (InvitationToRate). The app was installed eight days ago (the debug tool's "Enable
 * timing for invitation to rate"); the user shares a highlight and comes back to it: the highlight's screen asks the
 * store's review flow (Play Core's FakeReviewManager) and records when it did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = RatePromptTest.ShadowReviewManagerFactory.class)
public class RatePromptTest {

    /** Test only: the store's review service is Play Core's fake. */
    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        @Implementation
        protected static ReviewManager create(Context context) {
            return new FakeReviewManager(context);
        }
    }

    @Test
    public void backFromSharingAHighlightTheAppAsksForARating() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("rita", "secret"));
        LabelsTest.saveLabel(key, "Summer in Rome", "flashback",
                MediaSyncTest.storeOnServer(key, "rome.jpg", "the bytes of rome.jpg".getBytes(StandardCharsets.UTF_8)));
        Activity main = MediaSyncTest.syncedMainScreen("rita", "secret");
        Activity debugTool = DebugToolTest.open(main);
        ListView options = debugTool.findViewById(R.id.actdebugtool_list);
        int timing = DebugToolTest.position(options.getAdapter(), "Enable timing for invitation to rate");
        options.performItemClick(null, timing, options.getAdapter().getItemId(timing));
        debugTool.finish();
        shadowOf(main.getApplication()).clearNextStartedActivities();

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        Ui.await(() -> {
            View title = main.findViewById(R.id.highlights_card_title);
            return title != null && title.isShown() ? Ui.clickable(title) : null;
        }).performClick();
        Intent toHighlight = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        ActivityController<AndroidSingleHighlightView> screen =
                Robolectric.buildActivity(AndroidSingleHighlightView.class, toHighlight).setup();
        assertEquals(0L, Controller.getInstance().getConfiguration().getLastInAppRateDialogShown());
        // The user shares the highlight (the share sheet covers the screen) and comes back.
        shadowOf(screen.get()).clickMenuItem(R.id.menuid_highlights_share);
        Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        screen.pause().resume();
        long shown = Ui.await(() -> {
            long at = Controller.getInstance().getConfiguration().getLastInAppRateDialogShown();
            return at > 0 ? at : null;
        });
        System.out.println("rate prompt shown at " + shown);
        assertTrue(System.currentTimeMillis() - shown < 60_000);
    }
}
