package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.ui.family.FamilyActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/** Issue 5, family: the Share tab's family card opens the family hub; its invite leads to the invite link, shared. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FamilyTest {

    @Test
    public void theFamilyHubInvitesThroughALink() throws Exception {
        Activity main = SignedIn.mainScreen("frank", "secret", "Frank");
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(bar.getMenu().size() - 1).getItemId());
        View card = Ui.await(() -> {
            View layout = main.findViewById(R.id.sharing_page_family_card_layout);
            return layout != null && layout.isShown() ? layout : null;
        });
        card.performClick();
        Activity family = next(main);
        assertEquals(FamilyActivity.class, family.getClass());
        System.out.println("family: " + StartRunner.visibleTexts(family));
        StartRunner.savePng(family, new File("target/family.png"));
        View invite = Ui.await(() -> family.findViewById(R.id.frafamilycreate_button));
        invite.performClick();
        Activity intermediate = next(family);
        System.out.println("invite: " + intermediate.getClass().getName() + " " + StartRunner.visibleTexts(intermediate));
        intermediate.findViewById(R.id.family_intermediate_share_button).performClick();
        Intent chooser = Ui.await(() -> shadowOf(intermediate).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("shared: " + send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    private static Activity next(Activity from) throws Exception {
        Intent next = Ui.await(() -> shadowOf(from.getApplication()).getNextStartedActivity());
        return StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
    }
}
