/*
 * Checks that the share-app screen's Share control starts a chooser around a plain text send. The
 * Compose control is found through its semantics nodes rather than views. It is clicked by
 * invoking its semantics onClick action, as accessibility does. The chooser is taken from the
 * application's started-activity queue. The node helper is also used from other tests.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.gallavio.android.activities.viral.ShareAppScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import kotlin.jvm.functions.Function0;

/** Share the app: from the share-app screen (opened as the invite card opens it) the user shares the app's link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ShareAppTest {

    @Test
    public void theUserSharesTheAppsLink() throws Exception {
        SignedIn.mainScreen("sara", "secret");
        Activity screen = SignedIn.open(Controller.ScreenID.SHARE_APP_SCREEN_ID);
        // The node search below needs a Compose root, so the test first confirms the controller
        // opened the Compose screen.
        assertTrue(screen instanceof ShareAppScreen);

        SemanticsNode share = Ui.await(() -> node(screen.getWindow().getDecorView(), "Share"));
        // Gives null if the node has no click action.
        AccessibilityAction<Function0<Boolean>> click = SemanticsConfigurationKt.getOrNull(share.getConfig(),
                SemanticsActions.INSTANCE.getOnClick());
        click.getAction().invoke();

        Intent chooser = Ui.await(() -> shadowOf(screen.getApplication()).getNextStartedActivity());
        System.out.println("started: " + chooser + " " + chooser.getExtras());
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        System.out.println("text: " + send.getStringExtra(Intent.EXTRA_TEXT));
        // The user gave no consent to tracking: the link is the app's share address (no dynamic link).
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share-app"));
    }

    /** The Compose node (merged, as a user sees it) whose text is the given one, in the view's compose roots; or null. */
    static SemanticsNode node(View view, String text) {
        // The view Compose hosts its content in implements ViewRootForTest, which is how its
        // semantics tree is reached.
        if (view instanceof ViewRootForTest) {
            // Asks for merged nodes, so a button's label text is seen on the button node that owns
            // the click action.
            for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(
                    ((ViewRootForTest) view).getSemanticsOwner(), true, true)) {
                List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(node.getConfig(),
                        SemanticsProperties.INSTANCE.getText());
                // Only a node whose text is exactly one string equal to the given one matches; a
                // node merging "Share" with another text is skipped.
                if (texts != null && texts.size() == 1 && text.equals(texts.get(0).getText())) {
                    return node;
                }
            }
        }
        // Recurses depth-first, checking a view's own Compose root before its children; the first
        // match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SemanticsNode found = node(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
