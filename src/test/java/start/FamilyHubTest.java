/*
 * Signs in alice, who has no family, and opens the family screen. Tapping its create button leads
 * to the intermediate screen, and its share button starts a chooser with the invite link. By that
 * point the server holds alice's family, and after the hub refreshes it shows three tabs in place
 * of the create button.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.FamilyIntermediateScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.ui.family.FamilyActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.FamilyEndpoints;

/**
 * The family hub. A user outside a family opens it, is offered to create one, shares the invite link
 * (the family is made on the server) and the hub then shows the family's pages instead of the offer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyHubTest {

    @Test
    public void aUserCreatesAFamilyFromTheHub() throws Exception {
        Activity main = SignedIn.mainScreen("alice", "secret", "Alice", true);
        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        assertEquals(FamilyActivity.class, hub.getClass());
        // Lets two seconds of posted and delayed main-thread work run, so the hub has finished
        // loading before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("hub: " + StartRunner.visibleTexts(hub));

        // Drops the activities started so far, so the next one fetched is the one that the create
        // button starts.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        View create = await(() -> hub.findViewById(R.id.frafamilycreate_button));
        assertTrue(create.isShown());
        create.performClick();
        // getNextStartedActivity gives null until the click has started something, so the call is
        // polled.
        Intent toIntermediate = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(FamilyIntermediateScreen.class.getName(), toIntermediate.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the intermediate screen
        // from that intent itself.
        Activity intermediate = Robolectric.buildActivity(FamilyIntermediateScreen.class, toIntermediate).setup().get();
        System.out.println("intermediate: " + StartRunner.visibleTexts(intermediate));

        intermediate.findViewById(R.id.family_intermediate_share_button).performClick();
        // The share button starts the chooser from the intermediate screen, not from the
        // application.
        Intent chooser = await(() -> shadowOf(intermediate).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and the link is that intent's text extra.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        System.out.println("shared: " + shared);
        assertTrue(shared, shared.contains("/family/join?token="));
        assertNotNull(FamilyEndpoints.familyOf("alice"));

        // Gives the hub time to pick up the new family before its tabs are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TabLayout tabs = hub.findViewById(R.id.tablayout);
        System.out.println("tabs: " + tabs.getTabCount() + " " + StartRunner.visibleTexts(hub));
        // the family's pages: its gallery, its files and its members
        assertEquals(3, tabs.getTabCount());
        // The create button found at the start is the same view, now hidden because the family
        // exists.
        assertFalse(create.isShown());
    }
}
