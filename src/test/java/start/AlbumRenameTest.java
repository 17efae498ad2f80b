/*
 * Checks renaming an album from the toolbar menu of its own screen. The menu must list Rename and
 * Delete once each, and the rename dialog must start with the current name. After confirming
 * "Holiday", the screen title and the server's label list must both show only the new name. The
 * shared Albums helpers create and open a one-picture album, and the test then drives the toolbar
 * menu and the dialog directly.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ClientEndpoints;
import server.ProductServer;

/** The user renames an album from its screen's menu and sees the new name; the server's album has it too (LabelRenameWorker). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumRenameTest {

    @Test
    public void anAlbumRenamedFromItsMenuShowsTheNewName() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("frank", "secret", Color.CYAN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        GalleryAlbumsFragment albums = Albums.tab(main);
        FragmentActivity albumView = Albums.open(main, Albums.create(main, albums, "Trip"));

        // The album screen's menu offers Rename (with Delete and Add to); the user renames the album to "Holiday".
        Menu menu = ((Toolbar) albumView.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled after the screen starts, so the Rename item is awaited before
        // anything reads the menu.
        MenuItem rename = Ui.await(() -> menu.findItem(R.id.menu_label_rename));
        System.out.println("album menu: " + rename.getTitle() + ", " + menu.findItem(R.id.menu_label_delete).getTitle()
                + ", " + menu.findItem(R.id.menu_label_addto).getTitle() + " of " + menu.size());
        // Each id is counted across all menu items rather than looked up with findItem, which
        // would stop at the first match and hide a duplicate entry.
        for (int id : new int[] {R.id.menu_label_rename, R.id.menu_label_delete}) {
            int listed = 0;
            for (int i = 0; i < menu.size(); i++) {
                listed += menu.getItem(i).getItemId() == id ? 1 : 0;
            }
            assertEquals("each item listed once", 1, listed);
        }
        // The latest dialog is captured before firing Rename so that nextDialog can tell the new
        // rename dialog from any earlier one.
        Dialog earlier = Browse.latestDialog();
        menu.performIdentifierAction(R.id.menu_label_rename, 0);
        Dialog naming = Browse.nextDialog(earlier);
        System.out.println("rename dialog: " + StartRunner.visibleTexts(albumView) + " " + Browse.positive(naming));
        EditText name = Browse.find(naming.getWindow().getDecorView(), EditText.class);
        // The name field must be prefilled with the album's current name.
        assertEquals("Trip", name.getText().toString());
        name.setText("Holiday");
        Browse.positive(naming).performClick();

        // The album screen shows the new name.
        TextView title = albumView.findViewById(R.id.cover_txt_album_name);
        // The title updates asynchronously; the lambda returns null until it reads Holiday.
        Ui.await(() -> "Holiday".contentEquals(title.getText()) ? Boolean.TRUE : null);
        System.out.println("album view: " + StartRunner.visibleTexts(albumView));
        // The Rename item keeps its own title; only the album's name changed.
        assertEquals("Rename", rename.getTitle().toString());
        assertNotNull(Ui.withText(albumView.getWindow().getDecorView(), "Holiday"));
        ProductServer.Account frank = ProductServer.start().account("frank", "secret");
        // The server side changes through background work, so it is polled first; the exact
        // single-element list then shows the old name was replaced, not a second album added.
        Ui.await(() -> ClientEndpoints.labelNames(frank).contains("Holiday") ? Boolean.TRUE : null);
        assertEquals(java.util.Collections.singletonList("Holiday"), ClientEndpoints.labelNames(frank));
    }
}
