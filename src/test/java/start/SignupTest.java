/*
 * Walks a new user through phone sign-up under the mcc002 qualifier, from onboarding through the
 * terms and the sign-up form to the captcha and the texted code. Each screen change is read from
 * the next intent Robolectric recorded, and that screen is then built from the intent. The fake
 * server supplies the captcha answer and the text sent to the phone. The test ends by checking
 * that the server has the account, that the sign-up screen finishes and that a validation key is
 * stored. shown, used with await, waits for fields that appear only after a step completes.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.signup.SignupActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import app.network.SapiKeyStore;
import server.ProductServer;
import server.SignupEndpoints;

/**
 * In the phone sign-up build (values-mcc002) the onboarding's "Create an account" leads through the terms to
 * the sign-up; the user gives a phone number and password, answers the captcha, the code texted to the phone comes in
 * through the SMS retriever, and the new user is signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc002")
public class SignupTest {

    @Test
    public void signsUpWithCaptchaAndTextedCode() throws Exception {
        ProductServer server = ProductServer.start();
        String phone = "0911223344";
        // As in SignedIn.logIn, a null screen name gives the onboarding screen the app starts on.
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Create an account").performClick();
        Intent toTerms = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), toTerms.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();

        Intent toSignup = await(() -> shadowOf(terms.getApplication()).getNextStartedActivity());
        assertEquals(SignupActivity.class.getName(), toSignup.getComponent().getClassName());
        Activity signup = Robolectric.buildActivity(SignupActivity.class, toSignup).setup().get();
        ((EditText) await(() -> shown(signup, R.id.normal_signupscreen_lblphone))).setText(phone);
        ((EditText) signup.findViewById(R.id.account_password_entry)).setText("secret1");
        signup.findViewById(R.id.signupscreen_btnsignup).performClick();

        EditText captcha = (EditText) await(() -> shown(signup, R.id.signupscreen_lbltoken));
        // The answer comes from what the fake server served, so no image has to be read.
        captcha.setText(SignupEndpoints.captchaShown());
        signup.findViewById(R.id.signupscreen_btncaptcha).performClick();

        await(() -> shown(signup, R.id.signupscreen_lblsmscode));
        // The list is fetched again once it is non-empty, so await returns the filled list and
        // never null.
        List<String> texts = await(() -> SignupEndpoints.messagesTo(phone).isEmpty() ? null : SignupEndpoints.messagesTo(phone));
        // The phone's Play services hand the texted code to the app as the SMS retriever's broadcast.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, texts.get(texts.size() - 1));
        // The newest text is the one used, for example index 1 when two texts have reached the
        // phone.
        signup.sendBroadcast(sms);

        Intent next = await(() -> shadowOf(signup.getApplication()).getNextStartedActivity());
        System.out.println("signup: -> " + next.getComponent().getClassName());
        assertTrue(server.hasAccount(phone));
        // await treats null as "not yet", so the ternary yields true only once the sign-up screen
        // is finishing.
        assertTrue(await(() -> signup.isFinishing() ? true : null));
        // A stored validation key is the sign that the new user ended up signed in, not just
        // registered.
        assertNotNull(SapiKeyStore.getInstance().getValidationKey());
    }

    /** The view of the id once it is on screen, else null. */
    private static View shown(Activity activity, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window, so a laid-out but hidden field still gives null.
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? view : null;
    }
}
