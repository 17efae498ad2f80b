package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.ResourceIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.TitleSlideEditController;
import com.altarel.IMP.ui.view.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.DataEndpoints;
import server.ProductServer;

import java.awt.Color;
import java.io.File;

/**
 * The story SDK's image loader and its cache: a movie of two pictures kept on the server (not on the device). In the
 * story editor the user opens the title slide ("edit title"): its preview renders the cover scene's picture through
 * ImageManager, whose HttpImageFetcher downloads it into the image cache (imagecache.db, ZCACHE). Opened again after
 * the server has lost the pictures, the title slide still shows the picture: the second load comes from the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ImageCacheTest {

    @Test
    public void theTitleSlidesPictureIsCachedAndShownAgainFromTheCache() throws Exception {
        ProductServer.Account tess = ProductServer.start().addAccount("tess", "secret");
        DataEndpoints.addFeature(tess, "montages", "active");
        String key = ProductServer.start().openSession(tess);
        MediaSyncTest.storeOnServer(key, "red.jpg", CloudPictureTest.jpeg(Color.RED));
        MediaSyncTest.storeOnServer(key, "blue.jpg", CloudPictureTest.jpeg(Color.BLUE));
        GalleryViewController player = StoryTest.openStoryEditor(MediaSyncTest.syncedGallery("tess", "secret"));
        StoryTest.scenesTitle(player);

        assertTrue(coverShown(player));
        File db = RuntimeEnvironment.getApplication().getDatabasePath("imagecache.db");
        try (SQLiteDatabase cache = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = cache.rawQuery("SELECT KEY, FILENAME FROM ZCACHE WHERE KEY LIKE ?", new String[]{"%/sapi/download/file?id=%"})) {
            assertTrue(rows.moveToFirst());
            System.out.println("cached: " + rows.getString(0) + " " + rows.getString(1));
        }

        // the server loses the pictures; the title slide, opened again, shows the picture from the cache
        ProductServer.start().route("GET", "/sapi/download/file", null, call -> ProductServer.Reply.error(404, "gone", "gone"));
        assertTrue(coverShown(player));
    }

    /**
     * Opens the title slide ("edit title") and closes it again: whether its preview drew the cover picture (the
     * preview is a new bitmap with the picture, scaled to it, drawn in: Robolectric's bitmap tells what was drawn).
     */
    private static boolean coverShown(GalleryViewController player) throws Exception {
        View edit = player.getView().findViewById(ResourceIds.story_editor_config_option_edit_preroll);
        Ui.await(() -> edit.isShown() && edit.hasOnClickListeners() ? edit : null).performClick();
        TitleSlideEditController slide = Ui.await(() -> titleSlide(player.requireActivity().getSupportFragmentManager()));
        ImageView preview = slide.getView().findViewById(ResourceIds.scenePreviewImage);
        String drawn = Ui.await(() -> preview.getImage() != null
                && shadowOf(preview.getImage()).getDescription().contains("Bitmap transformed by")
                ? shadowOf(preview.getImage()).getDescription() : null);
        System.out.println("preview: " + drawn.replace('\n', ' '));
        slide.getView().findViewById(ResourceIds.cancelButton).performClick();
        Ui.await(() -> titleSlide(player.requireActivity().getSupportFragmentManager()) == null ? slide : null);
        return drawn.contains("Bitmap transformed by");
    }

    private static TitleSlideEditController titleSlide(FragmentManager... managers) {
        for (FragmentManager manager : managers) {
            for (Fragment fragment : manager.getFragments()) {
                if (fragment instanceof TitleSlideEditController && fragment.getView() != null) {
                    return (TitleSlideEditController) fragment;
                }
                TitleSlideEditController found = titleSlide(fragment.getChildFragmentManager());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
