/*
 * Seeds the server for user lu with one stored picture and a shared label "Dunes" owned by kim,
 * then syncs the main screen and opens the album from the Share tab. The album collection screen
 * must show exactly one item, and its members menu entry must open the members screen with "Kim
 * Berg" in it. Each screen is reached by following the started intent, and both screens are saved
 * as PNG files under target.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidLabelMembersScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * An album shared with the user opens from the Share tab in the album collection screen, showing its
 * picture; its menu's members entry lists the people who share it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumMembersTest {

    @Test
    public void aSharedAlbumOpensAndListsItsMembers() throws Exception {
        ProductServer.Account lu = ProductServer.start().addAccount("lu", "secret");
        String key = ProductServer.start().openSession(lu);
        // The returned value is placed as it is inside the label's items array in the post below.
        String picture = MediaSyncTest.storeOnServer(key, "dune.jpg", "the bytes of dune.jpg".getBytes(StandardCharsets.UTF_8));
        // Kim shares her album "Dunes" with Lu.
        Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Dunes\",\"origin\":\"shared_label\","
                + "\"items\":[" + picture + "],\"users\":[{\"userid\":\"kim\",\"firstname\":\"Kim\",\"lastname\":\"Berg\","
                + "\"owner\":true},{\"userid\":\"" + lu.userId + "\",\"firstname\":\"Lu\",\"lastname\":\"Ma\"}]}}");
        // The main screen is synced only after the label exists, so the shared album is part of
        // what it fetches.
        Activity main = MediaSyncTest.syncedMainScreen("lu", "secret");

        Ui.clickable(SharedAlbumsTest.shareTab(main, "Dunes")).performClick();
        Activity album = LabelsTest.follow(main);
        assertEquals(AndroidAlbumCollectionScreen.class, album.getClass());
        // The album's list is polled until Albums.items returns it, since it may not be there
        // right after the screen opens.
        RecyclerView items = Ui.await(() -> Albums.items(album));
        System.out.println("album: " + StartRunner.visibleTexts(album));
        StartRunner.savePng(album, new File("target/shared-album.png"));
        assertEquals(1, items.getAdapter().getItemCount());

        // clickMenuItem returns false while the menu lacks the item, so the click is retried until
        // it succeeds.
        Ui.await(() -> shadowOf(album).clickMenuItem(R.id.menu_label_view_members) ? Boolean.TRUE : null);
        Activity members = LabelsTest.follow(album);
        assertEquals(AndroidLabelMembersScreen.class, members.getClass());
        // The owner's first and last names must appear together as a single text.
        View kim = Ui.await(() -> Ui.withText(members.getWindow().getDecorView(), "Kim Berg"));
        System.out.println("members: " + members.getTitle() + " " + StartRunner.visibleTexts(members));
        StartRunner.savePng(members, new File("target/album-members.png"));
        assertNotNull(kim);
    }
}
