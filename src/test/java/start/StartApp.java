/*
 * A manual launcher rather than a check. It is skipped unless -Dtest names StartApp. Otherwise it
 * seeds a server account from -Daccount, builds intent extras from -Dextras and runs StartRunner.
 * It then prints the reached screen's class and visible texts and saves a PNG under target.
 */
package start;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start command (README): launches the manifest's launcher activity, or -Dactivity=<class>
 * with -Dextras=name=value,..., through the manifest's application; prints the visible text of
 * the screen reached and saves target/start-<Activity>.png.
 *
 *     mvn -q test -Dtest=StartApp [-Dactivity=...] [-Dextras=...] [-Daccount=user:password]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = StartApplication.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // assumeTrue marks the test as skipped, not failed, when the whole suite runs.
        assumeTrue("run with -Dtest=StartApp", System.getProperty("test", "").contains("StartApp"));
        String account = System.getProperty("account");
        if (account != null) {
            // A limit of 2 keeps later colons in the password: a:b:c gives user a with password
            // b:c, and with no colon the password is empty.
            String[] pair = account.split(":", 2);
            server.ProductServer.start().addAccount(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Map<String, String> extras = new LinkedHashMap<>();
        // Each pair splits at its first equals sign, so a=b=c gives a -> b=c. Pieces without one
        // are skipped, including the empty string when the property is absent; LinkedHashMap keeps
        // the given order.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                extras.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // A null activity property makes StartRunner start the manifest's launcher activity.
        Activity screen = StartRunner.run(System.getProperty("activity"), extras, 60_000);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : StartRunner.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File png = StartRunner.savePng(screen, new File("target/start-" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("Saved " + png.getPath());
    }
}
