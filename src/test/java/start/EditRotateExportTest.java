package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import editor.PictureEditor;
import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * Behind the editor's licence gate (the product licensed for crop and rotate, as a passed check leaves it),
 * the crop and rotate tool turns the gallery's picture, Save exports the edited picture through the Rox operations and
 * the JPEG saver to a new gallery file (the GL stand-ins draw nothing, so its pixels are blank), and the picture screen
 * hands the kept and the output picture to the media scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRotateExportTest {

    @Test
    public void rotateAndSaveExportsTheEditedPictureToTheGallery() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.TRANSFORM);
        FragmentActivity preview = EditPictureTest.pictureScreen("edro");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        Uri picture = state.getStateModel(LoadSettings.class).getSource();

        // The main menu's crop and rotate tool; its rotate button turns the picture a quarter left
        state.getStateModel(UiStateMenu.class).openTool("imgly_tool_transform");
        Ui.<android.view.View>await(() -> editor.findViewById(transformui.Ids.endButton)).performClick();
        assertEquals(270f, state.getStateModel(TransformSettings.class).getRotation(), 0.01f);

        // Save: the edited picture is exported, the editor returns it, the picture screen hands it to the scanner
        Ui.withText(editor.getWindow().getDecorView(), "Save").performClick();
        Ui.await(() -> editor.isFinishing() ? editor : null);
        Intent result = shadowOf(editor).getResultIntent();
        EditorSDKResult editResult = new EditorSDKResult(result);
        System.out.println("result: " + editResult.getStatus() + " " + editResult.getResultUri());
        Uri output = editResult.getResultUri();
        assertEquals(EditorSDKResult.Status.EXPORT_DONE, editResult.getStatus());
        assertEquals(picture, editResult.getSourceUri());
        assertNotEquals(picture, output);
        File exported = new File(output.getPath());
        assertTrue(exported.length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(exported.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertFalse(Arrays.equals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(new File(picture.getPath()).toPath())));
        shadowOf(preview).receiveResult(toEditor, shadowOf(editor).getResultCode(), result);
        List<Uri> scanned = EditPictureTest.scanned(preview);
        System.out.println("scanned: " + scanned);
        assertEquals(List.of(picture, output), scanned.subList(scanned.size() - 2, scanned.size()));
        // The editor's result, as the picture screen's edit entry takes it back, is the edited picture
        assertEquals(output, PictureEditor.applyEditResult(result, preview, 0, null, null, null));
    }
}
