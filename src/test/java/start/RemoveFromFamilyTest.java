package start;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkInfo;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidFamilyView;
import com.gallavio.android.controller.MultiselectFamilyController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.TopLevelEndpoints;

/**
 * Background work: in the family hub's gallery the user selects the picture he posted to his family and picks
 * "Remove from family hub"; the app takes it off the family's wall on the server (RemoveFromFamilyWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class RemoveFromFamilyTest {

    @Test
    public void aPictureRemovedFromTheFamilyHubLeavesTheWall() throws Exception {
        PostToFamilyTest.posted("rita", Color.YELLOW);
        ActionMode selection = selectInHub();
        selection.getMenu().performIdentifierAction(R.id.menuid_multiselect_removeFromFamilyHub, 0);

        Ui.await(() -> TopLevelEndpoints.familyItems("rita").isEmpty() ? Boolean.TRUE : null);
        assertTrue(TopLevelEndpoints.familyItems("rita").isEmpty());
    }

    /**
     * Once the app refreshed the family's wall after a post, the user opens the family hub and long-presses the
     * picture in its gallery: returns the selection's action mode.
     */
    static ActionMode selectInHub() throws Exception {
        Work.runAfter(Work.await("RefreshWork", spec -> spec.state == WorkInfo.State.ENQUEUED), 60_000);
        FragmentActivity hub = (FragmentActivity) SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        Ui.await(() -> {
            View found = Browse.find(hub.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            // the click and the long click listeners are set on the main thread one after the other
            return found != null && found.hasOnClickListeners() && found.isLongClickable() ? found : null;
        }).performLongClick();
        MultiselectFamilyController gallery = Ui.await(() -> gallery(hub.getSupportFragmentManager()));
        ActionMode mode = Ui.await(() -> gallery.getDataSource());
        Ui.await(() -> gallery.getSelectedIds().size() == 1 ? Boolean.TRUE : null);
        System.out.println("hub selection: " + mode.getTitle() + " " + mode.getMenu().size());
        return mode;
    }

    private static MultiselectFamilyController gallery(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof AndroidFamilyView && fragment.isResumed()
                    && ((AndroidFamilyView) fragment).getController() instanceof MultiselectFamilyController
                    && ((MultiselectFamilyController) ((AndroidFamilyView) fragment).getController()).getDataSource() != null) {
                return (MultiselectFamilyController) ((AndroidFamilyView) fragment).getController();
            }
            MultiselectFamilyController found = gallery(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
