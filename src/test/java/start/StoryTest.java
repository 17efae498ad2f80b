package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;

import uk.co.markormesher.android_fab.FloatingActionButton;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Play and edit a story: in the gallery the user (montages feature active) picks two device pictures for a movie
 * (the "+" button, its "Movie" entry, the pictures, "Next": playMontage); the app's MontagePlayer builds an ad-hoc
 * story of them and hands it to the SDK's StoryPlayer, which opens StoryEditorActivity; its GalleryViewController and
 * StoryEditor show the story's scenes, one per picture. The test begins behind the SDK's key check (CollageTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StoryTest {

    @Test
    public void twoPicturesPlayAsAStoryInTheEditor() throws Exception {
        GalleryViewController player = playedStory("stan", "secret");
        // once the story's composition is made (a scene per picture), the editor's header counts its scenes
        TextView title = player.getView().findViewById(ResourceIds.playerTitleView);
        Ui.await(() -> title.isShown() && title.getText().toString().endsWith("scenes") ? title : null);
        System.out.println("editor: " + StartRunner.visibleTexts(player.getActivity()));
        StartRunner.savePng(player.getActivity(), new File("target/story.png"));
        assertEquals("2 of 2 scenes", title.getText().toString());
    }

    /** The story editor (StoryEditorActivity) playing a story of two device pictures, picked as a movie in the gallery. */
    static GalleryViewController playedStory(String user, String pass) throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount(user, pass), "montages", "active");
        RecyclerView grid = Browse.galleryWithScreenshots(user, pass, Color.RED, Color.BLUE);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        CollageTest.behindTheKeyCheck();

        FloatingActionButton plus = ((AndroidMainScreen) main).getFloatingActionButton();
        Ui.await(() -> plus.isShown() && plus.hasOnClickListeners() ? plus : null).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() instanceof BottomSheetDialog && Browse.latestDialog().isShowing()
                ? Browse.latestDialog() : null);
        View movieEntry = sheet.findViewById(R.id.menu_montage_layout);
        assertEquals(View.VISIBLE, movieEntry.getVisibility());
        movieEntry.performClick();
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

        Intent toStory = Ui.await(() -> shadowOf(main).getNextStartedActivity());
        System.out.println("story: " + toStory + " " + toStory.getExtras());
        assertEquals(StoryEditorActivity.class.getName(), toStory.getComponent().getClassName());
        // The device's data partition (the editor refuses to run with less than 500 KB free on it): the app's data folder here
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        Activity editor = Robolectric.buildActivity(StoryEditorActivity.class, toStory).setup().get();
        GalleryViewController player = Ui.await(() -> {
            for (Fragment fragment : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GalleryViewController && fragment.getView() != null && fragment.isResumed()) {
                    return (GalleryViewController) fragment;
                }
            }
            return null;
        });
        return player;
    }

    private static AndroidFullSourceViewController controllerOf(FragmentManager manager) {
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

    private static List<MediaBaseThumbnailView> thumbnails(View view) {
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
