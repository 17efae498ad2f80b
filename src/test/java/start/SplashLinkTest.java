/*
 * Opens the splash activity with an ACTION_VIEW intent whose URL has an unencoded space in its
 * last path segment. It checks that the splash still starts some other activity, rather than
 * stalling or starting itself again.
 */
package start;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.android.activities.AndroidSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import server.ProductServer;

/** A link whose address holds a space opens the app, and the splash still moves on to the next screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SplashLinkTest {

    @Test
    public void aLinkWithASpaceLeavesTheSplash() throws Exception {
        ProductServer.start();
        // A paused choreographer ties frame callbacks to the looper's clock, so an endless
        // animation cannot hold the looper.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/albums/Summer 2024"))
                .setClass(app, AndroidSplashScreen.class);
        Robolectric.buildActivity(AndroidSplashScreen.class, link).setup();

        Intent next = Ui.await(() -> shadowOf(app).getNextStartedActivity(), 60);
        // Any started activity other than the splash passes; the splash starting itself again
        // would fail.
        assertNotEquals(AndroidSplashScreen.class.getName(), next.getComponent().getClassName());
    }
}
