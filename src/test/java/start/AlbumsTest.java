package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;

/** On the Albums tab the user creates an album with a gallery picture in it and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumsTest {

    @Test
    public void anAlbumCreatedWithAPictureOpensShowingIt() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("dave", "secret", Color.GREEN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        GalleryAlbumsFragment albums = Albums.tab(main);
        // The user creates the album "Trip" with the picture; it shows in the list; the user opens it and sees the picture.
        View album = Albums.create(main, albums, "Trip");
        System.out.println("albums: " + StartRunner.visibleTexts(main));
        FragmentActivity albumView = Albums.open(main, album);
        RecyclerView items = Albums.items(albumView);
        StartRunner.savePng(albumView, new File("target/album.png"));
        System.out.println("album view: " + StartRunner.visibleTexts(albumView));
        assertNotNull(Ui.withText(albumView.getWindow().getDecorView(), "Trip"));
        assertEquals(1, items.getAdapter().getItemCount());

        // The user taps the album's picture: it opens in the item preview.
        Browse.find(items, MediaBaseThumbnailView.class).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(albumView.getApplication()).getNextStartedActivity());
        System.out.println("album preview: " + toPreview);
        Activity preview = Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Ui.await(() -> Browse.find(preview.getWindow().getDecorView(), android.widget.ImageView.class));
        System.out.println("album preview view: " + preview.getClass().getName() + " " + StartRunner.visibleTexts(preview));
        assertNotNull(preview.findViewById(R.id.openitem_image));
    }
}
