/*
 * Checks that a puzzle challenge link opens the puzzle of a picture that another account shared.
 * One account stores a picture, saves a media set holding it, and takes the key from the end of
 * the returned link. A second account signs in, and a client action is built from the puzzle
 * address carrying that key and executed. The started intent must target PuzzleActivity. Once
 * built, its grid fills with pieces, and the view model's state must be in challenge mode with the
 * shared picture as the puzzle's source.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.puzzle.PuzzleActivity;
import com.gallavio.puzzle.PuzzleViewModel;
import com.gallavio.puzzle.PuzzleViewState;
import com.google.gson.JsonParser;

import app.clientaction.ClientActionFactory;
import app.mediametadata.MediaMetadataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * Puzzle challenge: another user shares a picture by a link (a media set on the server) and
 * challenges the signed-in user with the puzzle link that carries the link's key; the app, taking the
 * link as its client action, opens the puzzle of the shared picture in challenge mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PuzzleChallengeTest {

    @Test
    public void aChallengeLinkOpensThePuzzleOfTheSharedPicture() throws Exception {
        ProductServer server = ProductServer.start();
        String ann = server.openSession(server.addAccount("ann", "secret"));
        String picture = MediaSyncTest.storeOnServer(ann, "lake.jpg", "the bytes of lake.jpg".getBytes(StandardCharsets.UTF_8));
        // The save reply comes back as bytes, which are decoded as UTF-8 and parsed as a JSON
        // object; its "url" field is the share link.
        String link = JsonParser.parseString(new String(MediaSyncTest.post("/sapi/media/set?action=save&validationkey=" + ann,
                null, ("{\"data\":{\"set\":{\"items\":[" + picture + "]}}}").getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).getAsJsonObject().get("url").getAsString();
        // Keeps only the last path segment. For a link ending in "/s/abc" this gives "abc"; with
        // no slash, lastIndexOf gives -1, so the whole link is kept.
        String key = link.substring(link.lastIndexOf('/') + 1);

        server.addAccount("bob", "secret");
        Activity main = MediaSyncTest.syncedMainScreen("bob", "secret");
        // The address points at the local ProductServer port, and the main activity serves as the
        // context for the action.
        ClientActionFactory.create(main).createClientAction(
                "http://localhost:" + ProductServer.DEFAULT_PORT + "/client-action/puzzle?key=" + key).execute();
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        PuzzleActivity puzzleScreen = Robolectric.buildActivity(PuzzleActivity.class, next).setup().get();

        RecyclerView grid = puzzleScreen.findViewById(R.id.puzzle_gridview);
        // The adapter can be missing or empty until the puzzle has loaded, so the wait ends only
        // once it holds pieces.
        Ui.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 ? grid : null);
        assertEquals(9, grid.getAdapter().getItemCount());
        // A ViewModelProvider on the same activity returns the model that the screen uses, and
        // blockingFirst takes its first emitted state.
        PuzzleViewState state = new ViewModelProvider(puzzleScreen).get(PuzzleViewModel.class).getStates().blockingFirst();
        assertTrue(state.getChallengeMode());
        assertEquals(picture, MediaMetadataUtils.getGuid(state.getPuzzle().getSource().getTuple()));
    }
}
