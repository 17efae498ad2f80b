package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ids.ViewIds;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import server.DataEndpoints;
import server.ProductServer;

/**
 * A gallery picture, then Edit, opens the photo editor on it. IMGLYProduct holds no licence, so every
 * feature check refuses and the editor's main menu lists no tool: the test asserts that, behind the gate. The editor's
 * save (no edit: nothing exported) finishes it with the picture as its result, which the picture screen hands to the
 * media scanner (as the kept and as the output picture).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditPictureTest {

    @Test
    public void editOpensTheEditorOnThePictureAndItsResultGoesToTheMediaScanner() throws Exception {
        FragmentActivity preview = pictureScreen("edda");
        Intent toEditor = edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        Uri picture = state.getStateModel(LoadSettings.class).getSource();
        System.out.println("editing: " + picture + "; shows: " + StartRunner.visibleTexts(editor));
        assertTrue(picture.getPath().endsWith("Pictures/Screenshots/IMG_0001.jpg"));

        // Behind the licence gate: the main menu's tool list is empty
        HorizontalListView tools = Ui.await(() -> editor.<HorizontalListView>findViewById(ViewIds.toolList));
        assertEquals(0, state.getStateModel(UiConfigMainMenu.class).getToolList().size());
        assertEquals(0, tools.getAdapter().getItemCount());

        // Save with no edit: nothing to export (EXPORT_IF_NECESSARY), the editor returns the picture itself, and the
        // picture screen hands it to the media scanner
        Ui.withText(editor.getWindow().getDecorView(), "Save").performClick();
        Ui.await(() -> editor.isFinishing() ? editor : null);
        Intent result = shadowOf(editor).getResultIntent();
        EditorSDKResult editResult = new EditorSDKResult(result);
        assertEquals(EditorSDKResult.Status.DONE_WITHOUT_EXPORT, editResult.getStatus());
        assertEquals(picture, editResult.getResultUri());
        shadowOf(preview).receiveResult(toEditor, shadowOf(editor).getResultCode(), result);
        List<Uri> scanned = scanned(preview);
        System.out.println("scanned: " + scanned);
        assertEquals(List.of(picture, picture), scanned);
    }

    /** The photo editor's licence as a passed check leaves it: the product holds these features. */
    static void behindTheLicenceCheck(Feature... features) {
        Set<Feature> licensed = ReflectionHelpers.getField(IMGLYProduct.PESDK, "licensedFeatures");
        licensed.addAll(Arrays.asList(features));
    }

    /** From the program's start: the synced gallery of a new user, its green picture's screen. */
    static FragmentActivity pictureScreen(String user) throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount(user, "secret"), "editpicture", "active");
        RecyclerView grid = Browse.galleryWithScreenshots(user, "secret", Color.GREEN);
        return Browse.preview(grid);
    }

    /** The picture screen's Edit: returns the intent that starts the photo editor on the picture. */
    static Intent edit(FragmentActivity preview) throws Exception {
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        MenuItem edit = Ui.await(() -> menu.findItem(R.id.menuid_fragment_edit));
        assertTrue(edit.isVisible());
        menu.performIdentifierAction(R.id.menuid_fragment_edit, 0);
        Intent toEditor = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        System.out.println("editor: " + toEditor + " " + toEditor.getExtras());
        assertEquals(PhotoEditorActivity.class.getName(), toEditor.getComponent().getClassName());
        return toEditor;
    }

    /** The pictures handed to the media scanner so far, in order. */
    static List<Uri> scanned(android.app.Activity preview) {
        List<Uri> scanned = new ArrayList<>();
        for (Intent broadcast : shadowOf(preview.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(broadcast.getAction())) {
                scanned.add(broadcast.getData());
            }
        }
        return scanned;
    }
}
