package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

/** Issue 6: on the Albums tab the user creates an album with a gallery picture in it and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumsTest {

    @Test
    public void anAlbumCreatedWithAPictureOpensShowingIt() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("dave", "secret", Color.GREEN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).setSelectedItemId(
                ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_view)).getMenu().getItem(2).getItemId());
        GalleryAlbumsFragment albums = Ui.await(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GalleryAlbumsFragment && fragment.isResumed()) {
                    return (GalleryAlbumsFragment) fragment;
                }
            }
            return null;
        });
        // The user taps the tab's add button and names the album.
        View fab = Ui.await(() -> find(main.getWindow().getDecorView(),
                uk.co.markormesher.android_fab.FloatingActionButton.class));
        Dialog earlier = ShadowDialog.getLatestDialog();
        Ui.await(() -> fab.isShown() ? Boolean.TRUE : null);
        fab.performClick();
        Dialog naming = Ui.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != earlier && latest != null && latest.isShowing() ? latest : null;
        });
        ((EditText) find(naming.getWindow().getDecorView(), EditText.class)).setText("Trip");
        positive(naming).performClick();
        // The app asks for the pictures to put in it: the user picks the gallery's picture and taps done.
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        System.out.println("picker: " + toPicker.intent);
        FragmentActivity picker = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPicker.intent.getComponent().getClassName()).asSubclass(Activity.class),
                toPicker.intent).setup().get();
        // A thumbnail takes clicks once its listener is set on the main thread.
        View picture = Ui.await(() -> {
            View found = find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return found != null && found.hasOnClickListeners() ? found : null;
        });
        picture.performClick();
        Ui.await(() -> shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done)
                && picker.isFinishing() ? Boolean.TRUE : null);
        System.out.println("picked: " + shadowOf(picker).getResultIntent().getExtras());
        shadowOf(main).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The album shows in the list; the user opens it and sees the picture.
        View album = Ui.await(() -> Ui.withText(albums.getView(), "Trip"));
        System.out.println("albums: " + StartRunner.visibleTexts(main));
        ((View) album.getParent()).performClick();
        Intent toAlbum = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        System.out.println("album: " + toAlbum);
        FragmentActivity albumView = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toAlbum.getComponent().getClassName()).asSubclass(Activity.class), toAlbum).setup().get();
        RecyclerView items = Ui.await(() -> {
            for (RecyclerView list : Browse.lists(albumView.getWindow().getDecorView())) {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() >= 1
                        && find(list, MediaBaseThumbnailView.class) != null
                        && find(list, MediaBaseThumbnailView.class).hasOnClickListeners()) {
                    return list;
                }
            }
            return null;
        });
        StartRunner.savePng(albumView, new File("target/album.png"));
        System.out.println("album view: " + StartRunner.visibleTexts(albumView));
        assertNotNull(Ui.withText(albumView.getWindow().getDecorView(), "Trip"));
        assertEquals(1, items.getAdapter().getItemCount());

        // The user taps the album's picture: it opens in the item preview.
        find(items, MediaBaseThumbnailView.class).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(albumView.getApplication()).getNextStartedActivity());
        System.out.println("album preview: " + toPreview);
        Activity preview = Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Ui.await(() -> find(preview.getWindow().getDecorView(), android.widget.ImageView.class));
        System.out.println("album preview view: " + preview.getClass().getName() + " " + StartRunner.visibleTexts(preview));
        assertNotNull(preview.findViewById(R.id.openitem_image));
    }

    private static View positive(Dialog dialog) {
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
