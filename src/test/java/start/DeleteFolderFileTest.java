/*
 * Signs in with two screenshots in the gallery, and once both are uploaded uses server calls to
 * create a folder "Trips" and add the first upload to it. The test opens that folder in the
 * Folders tab and deletes the file through its row's menu, confirming the dialog. It then checks
 * three things: the row is gone, the server's listing of the folder has no item, and a gallery
 * list has one item fewer than before. The helpers rowMenu and find locate the row's overflow menu
 * by walking up from the file's view and then searching down through each ancestor's subtree.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;

import server.ProductServer;
import server.UploadEndpoints;

/** A picture in a folder of the Folders tab is deleted from its row's menu; it leaves the folder and the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DeleteFolderFileTest {

    @Test
    public void aFileDeletedInAFolderLeavesTheFolderAndTheGallery() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("gina", "secret", Color.RED, Color.BLUE);
        Activity main = Browse.activityOf(grid);
        // the auto upload sends the pictures; another client files the first in a new folder "Trips"
        Ui.await(() -> UploadEndpoints.uploadsOf("gina").size() < 2 ? null : Boolean.TRUE);
        UploadEndpoints.Upload upload = UploadEndpoints.uploadsOf("gina").get(0);
        // A second session for the same account; its key goes as the validationkey on each server
        // call below.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("gina", "secret"));
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");
        // Adds the upload to folder 2, the id the test relies on the new folder getting after the
        // root folder 1.
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key,
                "{\"data\":{\"folderid\":2,\"items\":[" + upload.id + "]}}");
        // Counted after both uploads have arrived, so the gallery later has to show exactly one
        // item fewer.
        int before = grid.getAdapter().getItemCount();

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // The fourth item of the bottom bar, index 3, is the Folders tab.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        View file = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), upload.name));
        System.out.println("folder: " + StartRunner.visibleTexts(main));
        // Retries until the row's menu exists and offers delete, because rowMenu returns null
        // before that.
        ActionMenuView rowMenu = Ui.await(() -> rowMenu(file));
        // Kept so that the wait below ignores a dialog that was already showing before the delete.
        Dialog earlier = ShadowDialog.getLatestDialog();
        rowMenu.getMenu().performIdentifierAction(R.id.menuid_delete, 0);
        // Waits for a new dialog that is showing, then presses its positive button; the cast
        // covers both the AndroidX and the platform AlertDialog.
        Dialog confirm = Ui.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != earlier && latest != null && latest.isShowing() ? latest : null;
        });
        (confirm instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();

        // Requires the " > Trips" text as well, so the missing row means the file left the folder
        // and not that the screen navigated away from it.
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips")
                && Ui.withText(main.getWindow().getDecorView(), upload.name) == null ? Boolean.TRUE : null);
        System.out.println("deleted: " + StartRunner.visibleTexts(main));
        assertNull(Ui.withText(main.getWindow().getDecorView(), upload.name));
        // The folder's listing holds no "id": key once its only item is deleted.
        assertFalse(Browse.post("/sapi/media?action=get&folderid=2&validationkey=" + key, "{\"data\":{}}")
                .contains("\"id\":"));
        // back in the Gallery tab the deleted picture is gone
        bar.setSelectedItemId(bar.getMenu().getItem(0).getItemId());
        // Looks through every RecyclerView because the gallery tab's list need not be the grid
        // found at the start. It waits for one that shows before - 1 items, for example 2 - 1 = 1.
        RecyclerView gallery = Ui.await(() -> {
            for (RecyclerView list : Browse.lists(main.getWindow().getDecorView())) {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() == before - 1) {
                    return list;
                }
            }
            return null;
        });
        System.out.println("gallery: " + before + " -> " + gallery.getAdapter().getItemCount());
        assertTrue(gallery.getAdapter().getItemCount() < before);
    }

    /** The menu of the list row that shows the view. */
    static ActionMenuView rowMenu(View view) {
        // Climbs from the view toward the root; the loop ends at the first parent that is not a
        // View.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            ActionMenuView menu = find(row);
            if (menu != null) {
                // The first menu found decides the result: it is returned only if it holds the
                // delete item, and otherwise the result is null so the caller retries.
                return menu.getMenu().findItem(R.id.menuid_delete) != null ? menu : null;
            }
        }
        return null;
    }

    /**
     * Depth-first and in child order: the view itself if it is an ActionMenuView, else the first
     * one inside it. A view that is not a ViewGroup fails the loop test at once.
     */
    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
