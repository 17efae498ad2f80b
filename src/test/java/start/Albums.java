package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the album tests share: the main screen's Albums tab, creating an album with the gallery's pictures, opening it. */
public final class Albums {

    private Albums() {
    }

    /** The user switches the main screen to its Albums tab. */
    public static GalleryAlbumsFragment tab(FragmentActivity main) throws Exception {
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation_view);
        tabs.setSelectedItemId(tabs.getMenu().getItem(2).getItemId());
        return Ui.await(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GalleryAlbumsFragment && fragment.isResumed()) {
                    return (GalleryAlbumsFragment) fragment;
                }
            }
            return null;
        });
    }

    /**
     * On the Albums tab the user taps the add button, names the album, picks the gallery's first picture and taps
     * done; returns once the album shows in the tab.
     */
    public static View create(FragmentActivity main, GalleryAlbumsFragment albums, String name) throws Exception {
        View fab = Ui.await(() -> Browse.find(main.getWindow().getDecorView(),
                uk.co.markormesher.android_fab.FloatingActionButton.class));
        Dialog earlier = Browse.latestDialog();
        Ui.await(() -> fab.isShown() ? Boolean.TRUE : null);
        fab.performClick();
        Dialog naming = Browse.nextDialog(earlier);
        Browse.find(naming.getWindow().getDecorView(), EditText.class).setText(name);
        Browse.positive(naming).performClick();
        // The app asks for the pictures to put in it: the user picks the gallery's picture and taps done.
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        System.out.println("picker: " + toPicker.intent);
        FragmentActivity picker = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPicker.intent.getComponent().getClassName()).asSubclass(Activity.class),
                toPicker.intent).setup().get();
        // A thumbnail takes clicks once its listener is set on the main thread.
        View picture = Ui.await(() -> {
            View found = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return found != null && found.hasOnClickListeners() ? found : null;
        });
        picture.performClick();
        Ui.await(() -> shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done)
                && picker.isFinishing() ? Boolean.TRUE : null);
        System.out.println("picked: " + shadowOf(picker).getResultIntent().getExtras());
        shadowOf(main).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return Ui.await(() -> Ui.withText(albums.getView(), name));
    }

    /** The user taps the album in the tab: returns the album's screen once it lists its pictures. */
    public static FragmentActivity open(FragmentActivity main, View album) throws Exception {
        ((View) album.getParent()).performClick();
        Intent toAlbum = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        System.out.println("album: " + toAlbum);
        FragmentActivity albumView = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toAlbum.getComponent().getClassName()).asSubclass(Activity.class), toAlbum).setup().get();
        Ui.await(() -> items(albumView));
        return albumView;
    }

    /** The album screen's list of pictures, once a thumbnail in it takes clicks. */
    public static RecyclerView items(Activity albumView) {
        for (RecyclerView list : Browse.lists(albumView.getWindow().getDecorView())) {
            MediaBaseThumbnailView thumbnail = Browse.find(list, MediaBaseThumbnailView.class);
            if (list.getAdapter() != null && list.getAdapter().getItemCount() >= 1
                    && thumbnail != null && thumbnail.hasOnClickListeners()) {
                return list;
            }
        }
        return null;
    }

    /** The item picker that the app started for a result from the activity: the user picks its first thumbnail and taps done; the result goes back. */
    public static void pickFirstItem(Activity from) throws Exception {
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> shadowOf(from).getNextStartedActivityForResult());
        System.out.println("picker: " + toPicker.intent + " " + toPicker.intent.getExtras());
        Activity picker = Robolectric.buildActivity(Class.forName(toPicker.intent.getComponent().getClassName())
                .asSubclass(Activity.class), toPicker.intent).setup().get();
        Ui.await(() -> {
            View found = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return found != null && found.hasOnClickListeners() ? found : null;
        }).performClick();
        Ui.await(() -> shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done)
                && picker.isFinishing() ? Boolean.TRUE : null);
        shadowOf(from).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
