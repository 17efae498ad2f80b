/*
 * Signs in an account that has accepted the terms but has no first name, opens the family hub and
 * taps "create family". The test checks that the hub starts the introduce-yourself screen for a
 * result. On that screen it feeds a picked JPEG back as the picture picker's result and waits
 * until the server holds those exact bytes. It then types and confirms a first name, waits for the
 * server profile to carry it, and passes the screen's result back to the hub. The test ends by
 * checking that the hub goes on to the family intermediate screen.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.FamilyIntermediateScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import server.ProductServer;
import server.ProfilePictureEndpoints;

/**
 * A user whose profile has no first name creates a family from the hub; the app first asks
 * the user to introduce themselves (IntroduceYourselfEditProfileActivity): the user picks a profile
 * picture and types a first name, saves, and the family's invitation screen follows. The server
 * holds the name and the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroduceYourselfTest {

    @Test
    public void aUserWithNoNameIntroducesThemselves() throws Exception {
        // A one-element array lets the setup lambda hand the server account out to the test.
        ProductServer.Account[] nina = new ProductServer.Account[1];
        SignedIn.mainScreen("nina", "secret", account -> {
            // Only the terms flag is set; the profile gets no first name, which is what sends the
            // hub to the introduce-yourself screen.
            account.profile.put("acceptedtermsandconditions", true);
            nina[0] = account;
        });
        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        // Advances the main looper by two seconds so that the hub's delayed work runs before the
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> hub.<View>findViewById(R.id.frafamilycreate_button)).performClick();

        // The hub must start the introduction for a result, since its answer decides what follows.
        ShadowActivity.IntentForResult toIntro = await(() -> shadowOf(hub).getNextStartedActivityForResult());
        assertEquals(IntroduceYourselfEditProfileActivity.class.getName(), toIntro.intent.getComponent().getClassName());
        // Built from the hub's own intent so that the screen sees the extras the hub passed.
        Activity intro = Robolectric.buildActivity(IntroduceYourselfEditProfileActivity.class, toIntro.intent).setup().get();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 blank bitmap compressed as JPEG at quality 90 serves as the picked picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        // The file goes in the app's cache directory so that a file uri can point at it.
        File picked = new File(intro.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg);
        await(() -> intro.<View>findViewById(R.id.profile_picture_image)).performClick();
        ShadowActivity.IntentForResult toPicker = await(() -> shadowOf(intro).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_GET_CONTENT, toPicker.intent.getAction());
        // Plays the system picker returning the file's uri with RESULT_OK.
        shadowOf(intro).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The server must receive exactly the bytes that were picked.
        assertArrayEquals(jpeg, await(() -> ProfilePictureEndpoints.pictures.get("nina")));

        // The field is found by its "First name" label.
        await(() -> PersonalInfoTest.field(intro.getWindow().getDecorView(), "First name")).setText("Nina");
        shadowOf(intro).clickMenuItem(R.id.menuid_edit_profile_confirm);
        // Saving succeeded once the server profile holds the typed name.
        await(() -> "Nina".equals(nina[0].profile.get("firstname")) ? true : null);
        await(() -> intro.isFinishing() ? true : null);
        // The hub sees the introduction's result only when it is handed over here, with the same
        // code and intent the screen set.
        shadowOf(hub).receiveResult(toIntro.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        ShadowActivity.IntentForResult next = await(() -> shadowOf(hub).getNextStartedActivityForResult());
        // After a successful introduction the hub goes on to the family intermediate screen.
        assertEquals(FamilyIntermediateScreen.class.getName(), next.intent.getComponent().getClassName());
    }
}
