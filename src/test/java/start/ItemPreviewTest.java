/*
 * Checks that a gallery picture opened in the item preview can be deleted from the preview's
 * toolbar menu. The test uploads two screenshots for carol and waits until the server holds both.
 * It opens the preview from the grid and saves a PNG of it. It then triggers the delete item,
 * picks out the confirmation as the new showing dialog, clicks its positive button and waits for
 * the grid's item count to drop. The pictures helper counts the device's MediaStore images for the
 * printed log only.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

import server.UploadEndpoints;

/** A picture tapped in the gallery opens in the item preview, and its delete action deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ItemPreviewTest {

    @Test
    public void aTappedPictureOpensInThePreviewAndItsDeleteDeletesIt() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("carol", "secret", Color.RED, Color.BLUE);
        // Waits for both uploads so the pictures are backed up; the trash wording asserted on the
        // confirm button relies on that.
        Ui.await(() -> UploadEndpoints.uploadsOf("carol").size() == 2 ? Boolean.TRUE : null);
        Activity main = Browse.activityOf(grid);
        FragmentActivity preview = Browse.preview(grid);
        assertNotNull(preview.findViewById(R.id.openitem_image));
        StartRunner.savePng(preview, new File("target/preview.png"));
        System.out.println("preview: " + StartRunner.visibleTexts(preview));

        // Count taken before deleting; the wait further down compares against it.
        int before = grid.getAdapter().getItemCount();
        // The user taps Delete in the preview's menu (the toolbar's) and confirms.
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        MenuItem delete = Ui.await(() -> menu.findItem(R.id.menuid_delete));
        // Read before the delete runs and asserted only at the end, so the menu's later changes
        // cannot affect it.
        boolean shown = delete.isVisible();
        System.out.println("delete shown: " + shown);
        Dialog earlier = ShadowDialog.getLatestDialog();
        menu.performIdentifierAction(R.id.menuid_delete, 0);
        // The confirmation is a showing dialog that differs from the one remembered before the
        // click; null keeps the wait going.
        Dialog confirm = Ui.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != earlier && latest != null && latest.isShowing() ? latest : null;
        });
        System.out.println("confirm: " + confirm);
        // The confirmation may be either the AndroidX or the platform AlertDialog, so the positive
        // button is fetched through whichever type it is.
        View yes = confirm instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE);
        // The picture is backed up: the delete moves it to the cloud's trash.
        assertEquals(preview.getString(R.string.open_item_trash_confirm), ((TextView) yes).getText().toString());
        yes.performClick();
        // The deleted picture leaves the gallery.
        Ui.await(() -> grid.getAdapter().getItemCount() < before ? Boolean.TRUE : null);
        System.out.println("deleted: gallery " + before + " -> " + grid.getAdapter().getItemCount() + ", device pictures "
                + pictures(main));
        assertFalse(grid.getAdapter().getItemCount() >= before);
        assertTrue(shown);
    }

    /**
     * Queries all external images with no projection or filter and returns the row count;
     * try-with-resources closes the cursor.
     */
    private static int pictures(Activity activity) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                null, null, null)) {
            return cursor.getCount();
        }
    }
}
