/*
 * Makes a family for ann and takes an invite token for it, then signs in nina, whose account sets
 * only the accepted terms. Opening the invite as a client action starts the family hub, and the
 * hub first starts the introduce-yourself screen for a result. Once a first name is saved there
 * and the result is handed back, the server puts nina in ann's family.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.ui.family.FamilyActivity;

import app.clientaction.ClientActionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.FamilyEndpoints;
import server.ProductServer;

/**
 * A user with no name follows a family invitation; the family hub first asks them to introduce
 * themselves (FamilySourcePagerView), and once they have saved a name they join the family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyInviteIntroductionTest {

    /**
     * The invite's path and token are appended to this base URL pointing at the local test server.
     */
    private static final String ACTIONS = "http://localhost:" + ProductServer.DEFAULT_PORT + "/client-action/";

    @Test
    public void aUserWithNoNameJoinsTheFamilyAfterIntroducingThemselves() throws Exception {
        ProductServer server = ProductServer.start();
        ProductServer.Account ann = server.addAccount("ann", "secret");
        FamilyEndpoints.makeFamily(ann);
        String token = ClientActionFamilyInviteTest.inviteToken(server, ann);

        // Unlike the other sign-ins in these tests, no display name is passed, so nina starts with
        // no name.
        Activity main = SignedIn.mainScreen("nina", "secret", account -> account.profile.put("acceptedtermsandconditions", true));
        // Runs the invite link as the app would handle an incoming client action, which starts its
        // next screen from the application.
        ClientActionFactory.create(main).createClientAction(ACTIONS + "family/invite/?familyInvite=" + token).execute();
        // Read from the application, because that is what starts the hub here.
        Intent next = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(FamilyActivity.class.getName(), next.getComponent().getClassName());
        Activity hub = Robolectric.buildActivity(FamilyActivity.class, next).setup().get();

        // The hub starts the introduction for a result, which is recorded on the hub and polled
        // until it appears.
        ShadowActivity.IntentForResult toIntro = await(() -> shadowOf(hub).getNextStartedActivityForResult());
        assertEquals(IntroduceYourselfEditProfileActivity.class.getName(), toIntro.intent.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(IntroduceYourselfEditProfileActivity.class, toIntro.intent).setup().get();
        // Finds the edit field by its "First name" label, waiting until the screen has laid it
        // out.
        await(() -> PersonalInfoTest.field(intro.getWindow().getDecorView(), "First name")).setText("Nina");
        shadowOf(intro).clickMenuItem(R.id.menuid_edit_profile_confirm);
        // The screen finishing is the sign that saving the profile succeeded.
        await(() -> intro.isFinishing() ? true : null);
        // Robolectric does not pass results between activities built separately, so the
        // introduction's result code and intent are delivered to the hub by hand.
        shadowOf(hub).receiveResult(toIntro.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());

        assertNotNull(FamilyEndpoints.familyOf("ann"));
        // Compares the returned objects by reference, so this holds once nina's lookup gives the
        // very object that holds ann's family.
        await(() -> FamilyEndpoints.familyOf("nina") == FamilyEndpoints.familyOf("ann") ? true : null);
    }
}
