package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.altarel.IMP.activity.photocollageeditor.CollageEditorController;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;

import uk.co.markormesher.android_fab.FloatingActionButton;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What the story SDK's media library tests share (CollageTest's way in): a user with the collage feature picks two
 * device pictures in the gallery ("+", "Collage", the pictures, "Next"), behind the SDK's key check, and the collage
 * editor (PhotoCollageActivity, CollageEditorController) opens on them.
 */
final class Collage {

    private Collage() {
    }

    static CollageEditorController openEditor(String user, String password, Color first, Color second) throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount(user, password), "collage", "active");
        return openEditor(Browse.galleryWithScreenshots(user, password, first, second));
    }

    /** The same on the gallery given (the collage feature active for its user): its first two pictures. */
    static CollageEditorController openEditor(RecyclerView grid) throws Exception {
        Intent toCollage = pickTwo(grid, R.id.menu_collage_layout);
        assertEquals(PhotoCollageActivity.class.getName(), toCollage.getComponent().getClassName());
        // the editor refuses to run with less than 500 KB free on the data partition: the app's data folder here
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        Activity editor = Robolectric.buildActivity(PhotoCollageActivity.class, toCollage).setup().get();
        return Ui.await(() -> {
            for (Fragment fragment : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CollageEditorController && fragment.getView() != null && fragment.isResumed()) {
                    return (CollageEditorController) fragment;
                }
            }
            return null;
        });
    }

    /**
     * Behind the key check, the gallery's "+" button, the given entry of its sheet (the collage or movie multiselect), the
     * gallery's first two pictures, then "Next": returns the activity that the app starts for them.
     */
    static Intent pickTwo(RecyclerView grid, int entryId) throws Exception {
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        CollageTest.behindTheKeyCheck();
        FloatingActionButton plus = ((AndroidMainScreen) main).getFloatingActionButton();
        Ui.await(() -> plus.isShown() && plus.hasOnClickListeners() ? plus : null).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() instanceof BottomSheetDialog && Browse.latestDialog().isShowing()
                ? Browse.latestDialog() : null);
        View entry = sheet.findViewById(entryId);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        AndroidFullSourceViewController gallery = Ui.await(() -> controllerOf(main.getSupportFragmentManager()));
        Ui.await(() -> gallery.getActionMode());
        List<MediaBaseThumbnailView> thumbnails = Ui.await(() -> {
            List<MediaBaseThumbnailView> found = thumbnails(grid);
            return found.size() >= 2 && found.get(0).hasOnClickListeners() && found.get(1).hasOnClickListeners() ? found : null;
        });
        thumbnails.get(0).performClick();
        thumbnails.get(1).performClick();
        Ui.await(() -> gallery.getSelectedIds().size() == 2 ? gallery : null);
        Ui.<View>await(() -> main.findViewById(R.id.menuid_fab_multiselect_next)).performClick();
        return Ui.await(() -> shadowOf(main).getNextStartedActivity());
    }

    static AndroidFullSourceViewController controllerOf(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof AndroidFullSourceView && fragment.isResumed()
                    && ((AndroidFullSourceView) fragment).getController() instanceof AndroidFullSourceViewController) {
                return (AndroidFullSourceViewController) ((AndroidFullSourceView) fragment).getController();
            }
            AndroidFullSourceViewController found = controllerOf(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static List<MediaBaseThumbnailView> thumbnails(View view) {
        List<MediaBaseThumbnailView> found = new ArrayList<>();
        if (view instanceof MediaBaseThumbnailView) {
            found.add((MediaBaseThumbnailView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found.addAll(thumbnails(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
