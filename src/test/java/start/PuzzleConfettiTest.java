package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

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

/** Confetti: the puzzle of a gallery picture, once the user has put its last piece in place, celebrates with confetti. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PuzzleConfettiTest {

    @Test
    public void theSolvedPuzzleShowsConfetti() throws Exception {
        Browse.galleryWithScreenshots("cora", "secret", Color.GREEN);
        PuzzleActivity puzzleScreen = (PuzzleActivity) SignedIn.open(Controller.ScreenID.PUZZLE_SCREEN_ID);
        RecyclerView grid = puzzleScreen.findViewById(R.id.puzzle_gridview);
        Ui.await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0 ? grid : null);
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
        assertTrue(Ui.await(() -> confetti.isActive() ? Boolean.TRUE : null));
        System.out.println("confetti: " + confetti.getActiveSystems().size() + " bursts, shown " + confetti.isShown());
    }
}
