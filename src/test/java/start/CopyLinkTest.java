package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.share.intent.impl.ShareCopyToClipboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ProductServer;

/**
 * Copy link: an album's "Share" (LabelLinkProvider through LinkIntentProvider) opens the chooser; with Docs on the
 * device the chooser offers the app's copy entry, and picking it puts the album's link on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CopyLinkTest {

    @Test
    public void theChoosersCopyEntryPutsTheAlbumsLinkOnTheClipboard() throws Exception {
        ProductServer.start().addAccount("dave", "secret").profile.put("firstname", "Dave");
        RecyclerView grid = Browse.galleryWithScreenshots("dave", "secret", Color.GREEN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        FragmentActivity album = Albums.open(main, Albums.create(main, Albums.tab(main), "Trip"));
        // The copy entry is offered only when Google Docs is installed and enabled (DocsAppChecker).
        PackageInfo docs = new PackageInfo();
        docs.packageName = "com.google.android.apps.docs";
        shadowOf(album.getPackageManager()).installPackage(docs);

        Menu menu = ((Toolbar) album.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(Ui.await(() -> menu.findItem(R.id.menu_label_share_with_options)));
        menu.performIdentifierAction(R.id.menu_label_share_with_options, 0);
        Intent chooser = Ui.await(() -> {
            Intent next = shadowOf(album.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });

        // The user picks the copy entry: the system starts the intent the chooser was given.
        Parcelable[] entries = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent copy = (Intent) entries[0];
        assertEquals(ShareCopyToClipboardActivity.class.getName(), copy.getComponent().getClassName());
        Robolectric.buildActivity(ShareCopyToClipboardActivity.class, copy).setup();

        ClipboardManager clipboard = (ClipboardManager) album.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        System.out.println("copied: " + copied);
        assertEquals(AlbumLinkTest.serverLink("dave").get("url").getAsString(), copied);
    }
}
