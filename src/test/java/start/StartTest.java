/*
 * Runs the launcher from a fresh install through StartRunner and checks that the screen it settles
 * on is the onboarding activity, still open.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.gallavio.android.activities.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StartTest {

    @Test
    public void theStartLeavesTheSplashForTheFirstScreen() throws Exception {
        Activity screen = StartRunner.run(null, Collections.emptyMap(), 60_000);

        // On a fresh install the first screen is the onboarding carousel.
        assertEquals(OnboardingActivity.class, screen.getClass());
        // StartRunner also returns when its deadline passes, so this rules out a screen that was
        // already closing.
        assertFalse(screen.isFinishing());
    }
}
