package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.ethiotelecom.androidsync.R;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.ui.application.StoryEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;


import java.awt.Color;
import java.io.File;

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
        GalleryViewController player = openStoryEditor();
        Activity editor = player.getActivity();
        TextView title = scenesTitle(player);
        System.out.println("editor: " + StartRunner.visibleTexts(editor));
        StartRunner.savePng(editor, new File("target/story.png"));
        assertEquals("2 of 2 scenes", title.getText().toString());
    }

    /**
     * The editor's header title once the story's composition is made (a scene per picture): it counts the scenes. Looked
     * up again while waiting, as the editor may lay its story view out anew while it opens.
     */
    static TextView scenesTitle(GalleryViewController player) throws InterruptedException {
        return Ui.await(() -> {
            TextView title = player.getView().findViewById(ResourceIds.playerTitleView);
            return title != null && title.isShown() && title.getText().toString().endsWith("scenes") ? title : null;
        });
    }

    /** Signs in, picks two device pictures for a movie in the gallery and returns the story editor's player shown behind the key check. */
    static GalleryViewController openStoryEditor() throws Exception {
        return openStoryEditor(movieGallery());
    }

    /** A user with the montages feature signed in: the gallery of a red and a blue device picture. */
    static RecyclerView movieGallery() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("stan", "secret"), "montages", "active");
        return Browse.galleryWithScreenshots("stan", "secret", Color.RED, Color.BLUE);
    }

    /** The same on the gallery given (the montages feature active for its user): its first two pictures. */
    static GalleryViewController openStoryEditor(RecyclerView grid) throws Exception {
        Intent toStory = Collage.pickTwo(grid, R.id.menu_montage_layout);
        System.out.println("story: " + toStory + " " + toStory.getExtras());
        return editorOn(toStory);
    }

    /** The story editor that the app's intent starts: its player, once shown. */
    static GalleryViewController editorOn(Intent toStory) throws Exception {
        assertEquals(StoryEditorActivity.class.getName(), toStory.getComponent().getClassName());
        // The device's data partition (the editor refuses to run with less than 500 KB free on it): the app's data folder here
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        Activity editor = Robolectric.buildActivity(StoryEditorActivity.class, toStory).setup().get();
        return Ui.await(() -> {
            for (Fragment fragment : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof GalleryViewController && fragment.getView() != null && fragment.isResumed()) {
                    return (GalleryViewController) fragment;
                }
            }
            return null;
        });
    }
}
