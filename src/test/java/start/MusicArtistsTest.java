/*
 * Puts an audio item on the server through MediaSyncTest's helpers, then saves its artist and
 * title with a second metadata call that carries the item's id. It syncs the device and opens the
 * music screen, swipes its pager to the artists page, and waits for that fragment to be resumed
 * and to show the artist. Clicking the artist starts the songs activity, which is built from the
 * recorded intent and must list the title and carry the artist as the "_artist" extra.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentManager;

import com.gallavio.android.activities.ArtistFullView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** The music tab's artists page (ArtistFullView) lists the artist of the account's song and opens the artist's songs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MusicArtistsTest {

    @Test
    public void theArtistsPageOpensTheArtistsSongs() throws Exception {
        // openSession returns the key that the upload calls pass as validationkey.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("iris", "secret"));
        // The id returned here goes inside the next save-metadata body, so the artist and title
        // are attached to this same song.
        String id = MediaSyncTest.storeOnServer(key, "audio", "song.mp3", "the bytes of song.mp3".getBytes(StandardCharsets.UTF_8));
        // Its tags: another client saved them with the song.
        MediaSyncTest.post("/sapi/upload/audio?action=save-metadata&validationkey=" + key, null, ("{\"data\":{\"id\":\"" + id
                + "\",\"name\":\"song.mp3\",\"metadata\":{\"artist\":\"Nina Blue\",\"title\":\"Blue Night\"}}}").getBytes(StandardCharsets.UTF_8));
        // The returned activity is not used; this runs for the login and the wakeup push that
        // refreshes media, and the music screen is opened separately.
        MediaSyncTest.syncedMainScreen("iris", "secret");

        Activity music = SignedIn.open(Controller.ScreenID.MUSIC_SCREEN);
        System.out.println("music: " + StartRunner.visibleTexts(music));
        // The user swipes to the third page, the artists.
        ViewPager pages = Browse.find(music.getWindow().getDecorView(), ViewPager.class);
        // Index 2 is the third page.
        pages.setCurrentItem(2);
        View artist = Ui.await(() -> {
            // The artists page may sit inside another fragment, so it is searched through child
            // managers; requiring it to be resumed means the page is the one actually displayed.
            ArtistFullView page = artists(((FragmentActivity) music).getSupportFragmentManager());
            return page == null || !page.isResumed() ? null : Ui.withText(page.getView(), "Nina Blue");
        });
        Ui.clickable(artist).performClick();
        Intent toSongs = Ui.await(() -> shadowOf(music.getApplication()).getNextStartedActivity());
        Activity songs = Robolectric.buildActivity(
                Class.forName(toSongs.getComponent().getClassName()).asSubclass(Activity.class), toSongs).setup().get();
        Ui.await(() -> Ui.withText(songs.getWindow().getDecorView(), "Blue Night"));
        System.out.println("songs: " + StartRunner.visibleTexts(songs));
        assertEquals("Nina Blue", toSongs.getStringExtra("_artist"));
    }

    /** The artists page among the fragments (and theirs), or null. */
    private static ArtistFullView artists(FragmentManager fragments) {
        // Depth-first over each fragment and then its children, it returns the first
        // ArtistFullView found, or null when no manager holds one.
        for (Fragment page : fragments.getFragments()) {
            ArtistFullView found = page instanceof ArtistFullView ? (ArtistFullView) page : artists(page.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
