package start;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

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

        assertFalse(screen.getClass().getName().endsWith("AndroidSplashScreen"));
        assertFalse(screen.isFinishing());
    }
}
