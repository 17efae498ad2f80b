package start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.ui.application.StoryEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;



/**
 * An album played as a movie: a user with the montages feature makes an album of a device picture and
 * opens it (Albums); the album's screen (AndroidAlbumView) asks its MontagePlayerController whether the feature is on
 * and then offers "play" in its menu; behind the story SDK's key check the tap makes the album a story (MontagePlayer)
 * and the story editor opens on it, a scene per picture of the album.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumMovieTest {

    @Test
    public void anAlbumPlaysAsAMovieOfItsPictures() throws Exception {
        FragmentActivity main = (FragmentActivity) Browse.activityOf(StoryTest.movieGallery());
        FragmentActivity albumView = Albums.open(main, Albums.create(main, Albums.tab(main), "Trip"));
        CollageTest.behindTheKeyCheck();
        // the album's toolbar menu offers the movie once the album's controller has the feature's status
        androidx.appcompat.widget.Toolbar toolbar = albumView.findViewById(R.id.toolbar);
        Ui.await(() -> {
            albumView.invalidateOptionsMenu();
            MenuItem play = toolbar.getMenu().findItem(R.id.menu_label_play_montage);
            return play != null && play.isVisible() ? play : null;
        });
        toolbar.getMenu().performIdentifierAction(R.id.menu_label_play_montage, 0);
        // the album picker's intent is still in the started list, under the editor's once the album has loaded
        Intent toStory = Ui.started(started -> StoryEditorActivity.class.getName().equals(started.getComponent().getClassName()));
        System.out.println("story: " + toStory + " " + toStory.getExtras());
        GalleryViewController player = StoryTest.editorOn(toStory);
        assertEquals("1 of 1 scenes", StoryTest.scenesTitle(player).getText().toString());
    }
}
