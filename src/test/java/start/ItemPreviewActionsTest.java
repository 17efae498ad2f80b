/*
 * Drives the item preview's toolbar menu end to end under Robolectric. The add-to-album action
 * starts a picker activity, which the test builds by hand from the started intent. The test names
 * a new album in the picker's dialog and hands the picker's result back to the preview, then looks
 * for the album on the main screen's Albums tab. The share submenu's share-via item then starts
 * the chooser, and its wrapped intent is checked. A second test marks every tip shown in one call
 * and waits until the tips store reports as many shown tips as there are Tip values.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.JITTipsController;
import com.gallavio.android.JitTipsStore;
import com.gallavio.android.fragments.GalleryAlbumsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

/** The item preview's add-to-album and share-via actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ItemPreviewActionsTest {

    @Test
    public void thePreviewAddsThePictureToAnAlbumAndSharesItThroughTheChooser() throws Exception {
        // The grid holds one screenshot for account erin; both the preview and the main screen are
        // reached from this grid.
        RecyclerView grid = Browse.galleryWithScreenshots("erin", "secret", Color.ORANGE);
        FragmentActivity preview = Browse.preview(grid);
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();

        // Add to album: the album picker opens for the picture; the user makes a new album "Beach" there.
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_add_to_album));
        menu.performIdentifierAction(R.id.menuid_fragment_add_to_album, 0);
        // Robolectric records started activities instead of launching them, so the picker is built
        // by hand from this intent, keeping its extras.
        Intent toPicker = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        System.out.println("picker: " + toPicker + " " + toPicker.getExtras());
        Activity picker = Robolectric.buildActivity(
                Class.forName(toPicker.getComponent().getClassName()).asSubclass(Activity.class), toPicker).setup().get();
        System.out.println("picker view: " + StartRunner.visibleTexts(picker));
        // Taken before the click so the naming dialog can be told apart from any dialog already
        // shown.
        Dialog earlier = Browse.latestDialog();
        picker.findViewById(R.id.label_picker_add_button).performClick();
        Dialog naming = Browse.nextDialog(earlier);
        Browse.find(naming.getWindow().getDecorView(), EditText.class).setText("Beach");
        Browse.positive(naming).performClick();
        Ui.await(() -> picker.isFinishing() ? Boolean.TRUE : null);
        System.out.println("picked: " + shadowOf(picker).getResultIntent().getExtras());
        // Delivers the picker's result to the preview as the system would on return; without it
        // the preview never receives the chosen album.
        shadowOf(preview).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The album shows on the main screen's Albums tab, with the picture in it.
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        GalleryAlbumsFragment albums = Albums.tab(main);
        View album = Ui.await(() -> Ui.withText(albums.getView(), "Beach"));
        System.out.println("albums: " + StartRunner.visibleTexts(main));

        // Share: the share submenu lists "share via", which starts the system chooser with the picture.
        menu.performIdentifierAction(R.id.menuid_fragment_share, 0);
        // The share item is performed first so that its submenu is filled before share-via is
        // looked up in it.
        Menu share = menu.findItem(R.id.menuid_fragment_share).getSubMenu();
        MenuItem via = Ui.await(() -> share.findItem(R.id.menuid_share_via));
        System.out.println("share menu: " + via.getTitle() + " of " + share.size());
        share.performIdentifierAction(R.id.menuid_share_via, 0);
        Intent chooser = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        System.out.println("chooser: " + chooser + " " + chooser.getExtras());
        // The chooser carries the actual share intent inside its EXTRA_INTENT extra.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("sent: " + sent + " " + sent.getExtras());
        // One item: the single screenshot that was added through the picker.
        assertEquals(1, Albums.items(Albums.open(main, album)).getAdapter().getItemCount());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNotNull(sent);
    }

    /** Tips marked shown at once (the preview's share, edit and favourite, and the others) are all kept. */
    @Test
    public void tipsMarkedShownAtOnceAreAllKept() throws Exception {
        // All Tip values go in one call, so a store that kept only the last write would report
        // fewer than Tip.values().length.
        new JITTipsController().markTipsShown(JITTipsController.Tip.values());
        // The lambda returns null until the count matches, so the wait continues until every Tip
        // value is stored.
        Ui.await(() -> new JitTipsStore().loadShownTips().blockingGet().size() == JITTipsController.Tip.values().length
                ? Boolean.TRUE : null, 5);
    }
}
