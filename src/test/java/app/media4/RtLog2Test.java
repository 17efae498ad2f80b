/*
 * Installs a capturing custom log and sends messages at several levels under two tags. Only
 * messages at or above each tag's threshold should reach the capturing log. The media library tag
 * passes errors only, and the filters tag passes info and above.
 */
package app.media4;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.RtCustomLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtLog2Test {
    @Test
    public void handsMessagesAtOrAboveTheTagLevelToTheHostLog() {
        // The application is set on the shared state before any logging.
        ApplicationState.getInstance().setApplication(RuntimeEnvironment.getApplication());
        final List<String> taken = new ArrayList<>();
        // Each override records the level letter, tag and message, and ignores the cause; each
        // returns true because adding to the list succeeds.
        RtLog2.setCustomLog(new RtCustomLog() {
            public boolean d(String tag, String message) { return taken.add("d " + tag + " " + message); }
            public boolean d(String tag, String message, Throwable cause) { return taken.add("d " + tag + " " + message); }
            public boolean e(String tag, String message) { return taken.add("e " + tag + " " + message); }
            public boolean e(String tag, String message, Throwable cause) { return taken.add("e " + tag + " " + message); }
            public boolean i(String tag, String message) { return taken.add("i " + tag + " " + message); }
            public boolean i(String tag, String message, Throwable cause) { return taken.add("i " + tag + " " + message); }
            public boolean v(String tag, String message) { return taken.add("v " + tag + " " + message); }
            public boolean v(String tag, String message, Throwable cause) { return taken.add("v " + tag + " " + message); }
            public boolean w(String tag, String message) { return taken.add("w " + tag + " " + message); }
            public boolean w(String tag, String message, Throwable cause) { return taken.add("w " + tag + " " + message); }
        });
        try {
            // A debug message under the media library tag is below its threshold and is not passed
            // on.
            RtLog2.debug("RP-MediaLibrary", "dropped: the library logs errors only");
            RtLog2.error("RP-MediaLibrary", "open failed");
            RtLog2.info("RT_FILTERS", "preloaded");
            // Debug is below the filters tag's info threshold, so only the earlier info line is
            // kept from this tag.
            RtLog2.debug("RT_FILTERS", "dropped: filters log from info up");
            // Two of the four messages pass: the error and the info, in that order.
            assertEquals(2, taken.size());
            assertEquals("e RP-MediaLibrary open failed", taken.get(0));
            assertEquals("i RT_FILTERS preloaded", taken.get(1));
        } finally {
            // Resets the custom log in finally, so a failed assert does not leave the capturing
            // log installed.
            RtLog2.setCustomLog(null);
        }
    }
}
