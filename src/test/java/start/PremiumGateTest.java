/*
 * Signs in a user whose secure links feature is only activatable, with premium named as its plan.
 * A wake-up push makes the app refresh its plans. On the fourth tab the test creates a folder
 * named Trips and opens its secure link screen from the row's menu. Once the screen shows the
 * expiration hook, tapping the expiration must start the premium upgrade screen.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.activities.FolderSecureLinkScreen;
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen;
import com.gallavio.dal.PlansRepository;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DataEndpoints;

/**
 * User features and premium gating: a free user's secure links feature is only activatable, by the
 * premium plan (the server's feature names that plan's package, DefaultPremiumFeatureHookStatusProvider); once the
 * app knows the plans, a cloud folder's secure link screen sends the user who taps the link's expiration to the
 * premium upgrade screen instead of the date picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PremiumGateTest {

    @Test
    public void anActivatableFeatureLeadsToTheUpgrade() throws Exception {
        Ui.connectNetwork(); // the refresh waits for validated internet
        Activity main = SignedIn.mainScreen("fay", "secret",
                account -> DataEndpoints.addFeature(account, "securelinks", "activatable", "premium"));
        // The wake-up message starts the app's refresh, which brings the server's plans onto the
        // device.
        Robolectric.setupService(GCMMessageListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com").addData("type", "wakeup").build());
        // The link screen is opened only after a default plan is stored, so it is not built before
        // the plans arrive.
        Ui.await(() -> PlansRepository.create().findDefaultPlan().orElse(null));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        // Waiting for the empty state shows the folder list has loaded, and that no folders exist,
        // before Trips is created.
        Ui.await(() -> StartRunner.visibleTexts(main).contains("No folders yet") ? main : null);
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        View entry = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        // This climbs from the text view to the row that is a direct child of the RecyclerView, so
        // only that row's own menu is searched.
        while (!(entry.getParent() instanceof RecyclerView)) {
            entry = (View) entry.getParent();
        }
        Menu menu = Browse.find(entry, ActionMenuView.class).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_share_link_folder_with_options));
        // The share-with-options action starts the secure link screen, which is built from the
        // captured intent below because Robolectric does not launch it.
        menu.performIdentifierAction(R.id.menuid_share_link_folder_with_options, 0);
        Intent toLink = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        Activity link = Robolectric.buildActivity(FolderSecureLinkScreen.class, toLink).setup().get();
        View expiration = link.findViewById(R.id.expiration_layout);
        // Tapping the expiration before this hook shows could still open the date picker, so the
        // click waits for it.
        Ui.await(() -> link.findViewById(R.id.pro_hook_expiration).isShown() ? link : null);
        System.out.println("folder link: " + StartRunner.visibleTexts(link));

        expiration.performClick();
        Intent next = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // The next started activity must be the upgrade screen rather than a date picker.
        assertEquals(PremiumFeatureHookUpgradeScreen.class.getName(), next.getComponent().getClassName());
    }
}
