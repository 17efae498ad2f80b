package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.puzzle.PuzzleActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.puzzle.Puzzle;
import com.gallavio.puzzle.PuzzleViewModel;

import nl.dionsegijn.konfetti.KonfettiView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

/**
 * Puzzle: with a picture in the gallery, the signed-in user opens the puzzle (as the
 * highlights menu does, by screen id); it shows the picture's pieces, the user moves them into
 * place, confetti celebrates the solved puzzle, and its share sends the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PuzzleTest {

    @Test
    public void thePuzzleOfAGalleryPictureIsSolvedAndShared() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Browse.galleryWithScreenshots("pia", "secret", Color.ORANGE);

        Activity activity = SignedIn.open(Controller.ScreenID.PUZZLE_SCREEN_ID);
        assertEquals(PuzzleActivity.class, activity.getClass());
        PuzzleActivity puzzleScreen = (PuzzleActivity) activity;
        RecyclerView grid = puzzleScreen.findViewById(R.id.puzzle_gridview);
        Ui.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 ? grid : null);
        assertEquals(9, grid.getAdapter().getItemCount());
        KonfettiView confetti = puzzleScreen.findViewById(R.id.puzzle_celebrating);
        assertFalse(confetti.isActive());

        // The user drags each piece to its place (the drag handler reports each drop as below).
        PuzzleViewModel model = new ViewModelProvider(puzzleScreen).get(PuzzleViewModel.class);
        for (int place = 0; place < 9; place++) {
            Puzzle puzzle = model.getStates().blockingFirst().getPuzzle();
            for (int at = 0; at < 9; at++) {
                if (at != place && puzzle.getPiece(at).getOriginalPosition() == place) {
                    int to = place;
                    puzzleScreen.dragAndDropPerformed(at, to);
                    Ui.await(() -> model.getStates().blockingFirst().getPuzzle().getPiece(to).isInPlace()
                            ? Boolean.TRUE : null);
                }
            }
        }
        assertTrue(model.getStates().blockingFirst().getPuzzle().isSolved());
        // The solved puzzle celebrates with a burst of confetti.
        assertTrue(Ui.await(() -> confetti.isActive() ? Boolean.TRUE : null));
        View share = puzzleScreen.findViewById(R.id.menuid_puzzle_share);
        Ui.await(() -> share.isEnabled() ? share : null);

        share.performClick();
        Intent send = Ui.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
    }
}
