package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSingleHighlightView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The invitation to rate the app (InvitationToRate): an app first started eight days ago (its settings keep the
 * installation time) whose user shares a highlight from its screen; back on that screen the app asks the store's
 * review service (Play Core's own FakeReviewManager) for its review flow, launches it and records when. A second share
 * the same day asks nothing: the invitation waits 90 days after the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RateInvitationTest.InstalledEightDaysAgo.class, shadows = RateInvitationTest.ShadowReviewManagerFactory.class)
public class RateInvitationTest {

    static final long INSTALLED = System.currentTimeMillis() - 8 * 24 * 3_600_000L;

    /** The phone as eight days of the app left it: its settings hold the time of its first start. */
    public static class InstalledEightDaysAgo extends StartApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("fnblPref", MODE_PRIVATE).edit().putString("LOG_LEVEL", "1")
                    .putString("CONF_KEY_APP_INSTALATION_TIMESTAMP", String.valueOf(INSTALLED)).commit();
            super.onCreate();
        }
    }

    /** Test only: the store's review service is Play Core's fake, which counts the flows asked for. */
    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        static int requested;
        static int launched;

        @Implementation
        protected static ReviewManager create(Context context) {
            return new FakeReviewManager(context) {
                @Override
                public Task<ReviewInfo> requestReviewFlow() {
                    requested++;
                    return super.requestReviewFlow();
                }

                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    launched++;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    @Test
    public void aHighlightSharedAWeekAfterTheInstallInvitesToRateOnce() throws Exception {
        Activity main = HighlightsTest.highlightsTab("gil", "oslo.jpg", "Winter in Oslo");
        Ui.clickable(main.findViewById(R.id.highlights_card_title)).performClick();
        Intent toHighlight = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        ActivityController<AndroidSingleHighlightView> highlight =
                Robolectric.buildActivity(AndroidSingleHighlightView.class, toHighlight).setup();

        shareAndComeBack(highlight);
        Ui.await(() -> ShadowReviewManagerFactory.launched == 1 ? true : null);
        // The app's settings keep when it invited (0 before: never).
        String shown = Ui.await(() -> {
            String stored = RuntimeEnvironment.getApplication().getSharedPreferences("fnblPref", 0)
                    .getString("CONF_KEY_INAPP_RATE_DIALOG_LASTSHOWN_TIMESTAMP", "0");
            return stored.equals("0") ? null : stored;
        });
        assertTrue(shown, Long.parseLong(shown) > INSTALLED + 8 * 24 * 3_600_000L - 600_000);

        shareAndComeBack(highlight);
        assertEquals(1, ShadowReviewManagerFactory.requested);
    }

    /** The menu's Share: the app shares the highlight's pictures (the share chooser opens); the user comes back. */
    private static void shareAndComeBack(ActivityController<AndroidSingleHighlightView> highlight) throws Exception {
        Activity screen = highlight.get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuid_highlights_share));
        Intent chooser = Ui.await(() -> shadowOf(screen.getApplication()).getNextStartedActivity());
        System.out.println("shares: " + chooser);
        highlight.pause().stop();
        highlight.restart().start().resume();
        Ui.await(() -> true);
    }
}
