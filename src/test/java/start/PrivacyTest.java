package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 5, privacy: the settings' privacy entry opens the privacy page in the app's web screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PrivacyTest {

    @Test
    public void theSettingsOpenThePrivacyPage() throws Exception {
        SignedIn.mainScreen("gina", "secret");
        Activity settings = SignedIn.open(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
        String label = Controller.getInstance().getStorage().getString("menu_privacy");
        View entry = Ui.await(() -> Ui.withText(settings.getWindow().getDecorView(), label));
        System.out.println("settings: " + StartRunner.visibleTexts(settings));
        clickable(entry).performClick();
        Intent next = Ui.await(() -> shadowOf(settings.getApplication()).getNextStartedActivity());
        Activity privacy = Robolectric.buildActivity(PrivacyWebViewScreen.class, next).setup().get();
        WebView web = privacy.findViewById(R.id.actwebview_webview);
        String url = Ui.await(() -> shadowOf(web).getLastLoadedUrl());
        System.out.println("privacy: " + url + " " + StartRunner.visibleTexts(privacy));
        assertEquals(PrivacyWebViewScreen.class, privacy.getClass());
        assertTrue(url, url.endsWith("/privacy"));
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
