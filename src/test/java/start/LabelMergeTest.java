/*
 * Sets up account mia with face recognition enabled and two pictures, each in its own face label,
 * Anna and Ann. The test reaches the people screen through the faces section of the gallery
 * search. There it long-presses the Anna row to start multi-select, taps Ann, finds the action
 * mode's menu bar holding Merge, triggers Merge and confirms. It then waits until the server lists
 * a single label, and checks that this label is Anna and that its items are the first picture's id
 * followed by the second's.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import server.ClientEndpoints;
import server.DataEndpoints;
import server.ProductServer;

/**
 * Albums: on the people screen (the only labels screen with multi-select) the user long-presses one
 * person, taps another, picks Merge in the action bar and confirms (LabelsViewController -> LabelActionController
 * -> LabelMergeTask): the server holds one label with both labels' pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LabelMergeTest {

    @Test
    public void twoPeopleMergedAreOneLabelWithBothPicturesOnTheServer() throws Exception {
        ProductServer.Account mia = ProductServer.start().addAccount("mia", "secret");
        String key = ProductServer.start().openSession(mia);
        DataEndpoints.addFeature(mia, "facerecognition", "active");
        String first = MediaSyncTest.storeOnServer(key, "anna.jpg", "the bytes of anna.jpg".getBytes(StandardCharsets.UTF_8));
        String second = MediaSyncTest.storeOnServer(key, "ann.jpg", "the bytes of ann.jpg".getBytes(StandardCharsets.UTF_8));
        LabelsTest.saveLabel(key, "Anna", "face", first);
        LabelsTest.saveLabel(key, "Ann", "face", second);
        Activity search = LabelsTest.openSearch(MediaSyncTest.syncedMainScreen("mia", "secret"));
        View faces = search.findViewById(R.id.faces_container);
        Ui.await(() -> Ui.withText(faces, "Ann"));
        // More in the faces container starts the full people screen, which LabelsTest.follow then
        // builds.
        faces.findViewById(R.id.search_suggestion_more_button).performClick();
        FragmentActivity people = (FragmentActivity) LabelsTest.follow(search);
        View screen = people.getWindow().getDecorView();

        // The matched text view itself is not long-clickable, so longClickable climbs to the row
        // that is.
        longClickable(Ui.await(() -> Ui.withText(screen, "Anna"))).performLongClick();
        Ui.clickable(Ui.withText(screen, "Ann")).performClick();
        // The action mode's bar, not the screen's, offers Merge.
        ActionMenuView bar = Ui.await(() -> Browse.find(screen, ActionMenuView.class,
                menu -> menu.getMenu().findItem(R.id.menu_merge_labels) != null));
        System.out.println("people: " + StartRunner.visibleTexts(people));
        Dialog earlier = Browse.latestDialog();
        bar.getMenu().performIdentifierAction(R.id.menu_merge_labels, 0);
        Dialog confirm = Browse.nextDialog(earlier);
        System.out.println("merge: " + StartRunner.visibleTexts(people) + " " + Browse.positive(confirm));
        Browse.positive(confirm).performClick();

        // The merge counts as finished once only one label name is left on the server.
        Ui.await(() -> ClientEndpoints.labelNames(mia).size() == 1 ? Boolean.TRUE : null);
        String kept = ClientEndpoints.labelNames(mia).get(0);
        String items = ClientEndpoints.labelField(mia, kept, "items").toString();
        System.out.println("server: " + kept + " " + items);
        assertEquals(Collections.singletonList("Anna"), ClientEndpoints.labelNames(mia));
        // Quotes are stripped, so with ids 5 and 6 both ["5","6"] and [5,6] become [5,6], and the
        // order must be first then second.
        assertEquals("[" + first + "," + second + "]", items.replace("\"", ""));
    }

    /**
     * Walks up the parents until it finds a long-clickable view; with no such ancestor, the cast
     * or the call fails at the top of the tree.
     */
    private static View longClickable(View view) {
        return view.isLongClickable() ? view : longClickable((View) view.getParent());
    }
}
