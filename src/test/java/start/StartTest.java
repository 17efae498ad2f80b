package start;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Ignore("until com.gallavio.android.CustomApplication compiles (build/left-out.txt)")
    @Test
    public void theStartLeavesTheSplashForTheFirstScreen() throws Exception {
        Activity screen = StartRunner.run(null, Collections.emptyMap(), 60_000);

        assertFalse(screen.getClass().getName().endsWith("AndroidSplashScreen"));
        assertFalse(screen.isFinishing());
    }
}
