package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSearchScreenFilesAndAudio;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * The search box of the documents screen and of the music screen (SourcePagerScreen) opens the files and music search
 * (AndroidSearchScreenFilesAndAudio); a query there lists the matching file, or song, and not the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FilesAudioSearchTest {

    @Test
    public void aQueryFindsTheMatchingFileAndSong() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("vic", "secret"));
        for (String name : new String[] {"report.pdf", "budget.xls"}) {
            MediaSyncTest.storeOnServer(key, "file", name, ("the bytes of " + name).getBytes(StandardCharsets.UTF_8));
        }
        for (String name : new String[] {"samba.mp3", "waltz.mp3"}) {
            MediaSyncTest.storeOnServer(key, "audio", name, ("the bytes of " + name).getBytes(StandardCharsets.UTF_8));
        }
        MediaSyncTest.syncedMainScreen("vic", "secret");

        assertFound(Controller.ScreenID.DOCS_SCREEN, "report.pdf", "budget.xls");
        // The music screen lists each song by its title, here its name without the extension.
        assertFound(Controller.ScreenID.MUSIC_SCREEN, "samba", "waltz");
    }

    /** On the screen the user taps the search box and types the start of one name: the results list it, and the other no longer. */
    private static void assertFound(Controller.ScreenID screen, String match, String other) throws Exception {
        Activity source = SignedIn.open(screen);
        Ui.await(() -> Ui.withText(source.getWindow().getDecorView(), other));
        source.findViewById(R.id.searchView).findViewById(androidx.appcompat.R.id.search_button).performClick();
        Activity search = LabelsTest.follow(source);
        assertEquals(AndroidSearchScreenFilesAndAudio.class, search.getClass());
        ((SearchView) search.findViewById(R.id.search_view)).setQuery(match.substring(0, 4), false);

        View results = search.findViewById(R.id.search_results_container);
        Ui.await(() -> results.isShown() && Ui.withText(results, other) == null ? Ui.withText(results, match) : null);
        System.out.println("search " + match.substring(0, 4) + ": " + StartRunner.visibleTexts(search));
    }
}
