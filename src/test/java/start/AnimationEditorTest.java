package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Size;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import app.resources.ResourceIds;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.application.AnimationEditorActivity;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.realtimes.AnimationEditor;
import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.RealTimesException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.ProductServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The story SDK's animation editor, as a host app calls it: {@code new AnimationEditor(activity).startAnimationEditor(
 * mediaItems, options, requestCode)}. It refuses one photo and a video among photos before its key check, and its key
 * check refuses here (no key is made). Behind the check (CollageTest.behindTheKeyCheck), it opens AnimationEditorActivity
 * on three pictures; the editor's pages (filters first) show the animation, and its submit button exports it as a GIF
 * into the options' save directory, whose path the editor hands back. A clip handed as a photo leaves the editor fewer
 * than two photos: it says so and finishes, and its end leaves the stickers to the first editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AnimationEditorTest {

    @Test
    public void threePicturesExportAsAnAnimationInTheSaveDirectory() throws Exception {
        ProductServer.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        List<MediaItem> pictures = Arrays.asList(picture("red.jpg", Color.RED, 1), picture("green.jpg", Color.GREEN, 2),
                picture("blue.jpg", Color.BLUE, 3));
        AnimationEditorOptions options = new AnimationEditorOptions();
        File saveDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "animations");
        options.setSaveDir(saveDir.getPath());
        AnimationEditor sdk = new AnimationEditor(caller);

        // before the key check: one photo, and a video among photos, are refused
        assertThrows(RealTimesException.class, () -> sdk.startAnimationEditor(pictures.subList(0, 1), options, 7));
        MediaItem video = new MediaItem(MediaType.VIDEO, "clip");
        assertThrows(RealTimesException.class, () -> sdk.startAnimationEditor(Arrays.asList(pictures.get(0), video), options, 7));
        // the key check refuses (the app's start handed the SDK its key, which it does not take)
        assertThrows(InvalidSDKKeyException.class, () -> sdk.startAnimationEditor(pictures, options, 7));
        assertNull(shadowOf(caller).getNextStartedActivity());

        CollageTest.behindTheKeyCheck();
        Activity editor = openEditor(sdk, caller, pictures, options);
        View submit = editor.findViewById(ResourceIds.submitButton);
        // the first page has built its animation of the pictures: submit is enabled again
        Ui.await(() -> submit.isEnabled() && firstPageShown(editor) ? submit : null);
        System.out.println("editor: " + StartRunner.visibleTexts(editor));
        submit.performClick();

        Intent result = Ui.await(() -> editor.isFinishing() ? shadowOf(editor).getResultIntent() : null);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File animation = new File(result.getStringExtra(AnimationEditorActivity.RESULT_ANIMATION));
        System.out.println("animation: " + animation + " " + animation.length());
        assertEquals(saveDir, animation.getParentFile());
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(animation)) {
            gif.setInput(in);
            // a frame per picture, at the size that the SDK gives for the first picture at the
            // options' width and aspect
            Size expected = AnimationEditor.getAnimationSizeFromFirstImage(pictures.get(0), 480, 480f / 270);
            assertEquals(3, gif.getNumImages(true));
            assertEquals(expected, new Size(gif.getWidth(0), gif.getHeight(0)));
        }

        // the editor's own check: a clip handed as a photo is no photo to it, which leaves one: it says so and finishes
        MediaItem clip = new MediaItem(MediaType.PHOTO, "clip");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[16]);
        clip.setAssetUri(Uri.fromFile(file));
        clip.setCreationDate(new Date(4000));
        Activity refusing = openEditor(sdk, caller, Arrays.asList(pictures.get(0), clip), options);
        OptionDialogController dialog = Ui.await(() -> {
            for (Fragment fragment : ((FragmentActivity) refusing).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof OptionDialogController && fragment.getView() != null && fragment.isResumed()) {
                    return (OptionDialogController) fragment;
                }
            }
            return null;
        });
        System.out.println("dialog: " + StartRunner.visibleTexts(refusing));
        assertNotNull(Ui.withText(dialog.getView(), "Not enough photos"));
        Ui.clickable(Ui.withText(dialog.getView(), "Dismiss")).performClick();
        Ui.await(() -> refusing.isFinishing() ? refusing : null);
        // its end leaves the stickers to the first editor, still open: it never took them
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(refusing);
        List<CloudStickersManager.State> states = new ArrayList<>();
        CloudStickersManager.StateListener listener = states::add;
        CloudStickersManager.addListener(listener);
        CloudStickersManager.removeListener(listener);
        assertEquals(1, states.size());
    }

    /** What startAnimationEditor starts for the caller, opened. */
    private static Activity openEditor(AnimationEditor sdk, Activity caller, List<MediaItem> items,
                                       AnimationEditorOptions options) throws Exception {
        sdk.startAnimationEditor(items, options, 7);
        Intent toEditor = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(AnimationEditorActivity.class.getName(), toEditor.getComponent().getClassName());
        return Robolectric.buildActivity(AnimationEditorActivity.class, toEditor).setup().get();
    }

    private static boolean firstPageShown(Activity editor) {
        View preview = editor.findViewById(ResourceIds.PREVIEW_IMAGE);
        return preview != null && ((android.widget.ImageView) preview).getDrawable() instanceof android.graphics.drawable.AnimationDrawable;
    }

    /** A picture (16:9, the options' default aspect) of one colour in the app's files, as a photo item. */
    private static MediaItem picture(String name, Color color, int second) throws Exception {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(image, "jpg", file);
        MediaItem item = new MediaItem(MediaType.PHOTO, name);
        item.setAssetUri(Uri.fromFile(file));
        item.setCreationDate(new Date(second * 1000L));
        return item;
    }
}
