package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidChooseSubscriptionScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Issue 5, plans: a logged-in user opens the plans, sees the server's plans and picks the premium one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ChooseSubscriptionTest {

    @Test
    public void theUserChoosesThePremiumPlan() throws Exception {
        SignedIn.mainScreen("dave", "secret");
        Activity plans = SignedIn.open(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        assertEquals(AndroidChooseSubscriptionScreen.class, plans.getClass());
        View premium = Ui.await(() -> Ui.withText(plans.getWindow().getDecorView(), "Premium"));
        System.out.println("plans: " + StartRunner.visibleTexts(plans));
        StartRunner.savePng(plans, new File("target/plans.png"));
        ((ViewGroup) premium.getParent()).findViewById(R.id.subscriptions_item_available_choose).performClick();
        Ui.await(ShadowDialog::getLatestDialog);
        System.out.println("dialog: " + StartRunner.visibleTexts(plans) + " "
                + ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
