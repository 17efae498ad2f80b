package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DataEndpoints;

/**
 * Feature hints in turn (RoundRobinNotificationHandler): in a brand with face grouping on (values-mcc323, its remote
 * default), an account that may turn it on (the server's feature "activatable") is invited to (FaceRecognitionController);
 * the hint opens the gallery's search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc323")
public class FaceConsentHintTest {

    @Test
    public void faceGroupingThatTheAccountMayTurnOnIsHinted() throws Exception {
        TvPanelTest.dayTime();
        SignedIn.mainScreen("jana", "secret", account -> DataEndpoints.addFeature(account, "facerecognition", "activatable"));
        Notification hint = TvPanelTest.hintAfterTheNextRun(null);
        assertTrue(TvPanelTest.title(hint), TvPanelTest.title(hint).contains("Turn on face grouping"));
        assertEquals(2048, FeatureHintsTest.opened(hint, Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID).getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
    }
}
