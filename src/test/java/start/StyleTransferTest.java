package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.File;

/**
 * Style transfer: the app's start registers the art-style tool (MontageSdk) and downloads its styles and
 * models from the style server; a scanned page's "Edit" (behind the story SDK's key check) opens the RealTimes photo
 * editor, whose tool list holds "Styles"; a style picked there runs the stand-in model over the picture, and OK hands
 * the styled picture to the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class StyleTransferTest {

    @Test
    public void aPickedStyleRestylesThePicture() throws Exception {
        FragmentActivity scanner = Scan.toPreview(Browse.activityOf(Browse.galleryWithScreenshots("stya", "secret", Color.RED)),
                ScanDocumentTest.jpeg(ScanDocumentTest.page())).scanner;
        CollageTest.behindTheKeyCheck();
        ShadowActivity.IntentForResult toEditor = ScanEditPageTest.edit(scanner);

        // The style list and the models, from the style server
        File ast = new File(scanner.getFilesDir(), "RTSDK/AST");
        Ui.await(() -> new File(ast, "ast.json").exists() ? ast : null);
        assertTrue(new File(ast, "models/transfer.tflite").exists());

        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, toEditor.intent).setup().get();
        Bitmap picture = Ui.await(() -> editor.getBitmap()).copy(Bitmap.Config.ARGB_8888, false);
        View root = editor.getWindow().getDecorView();
        // The tool list: the registered "Styles" tool follows the three built-in tools
        Browse.find(root, RecyclerView.class).scrollToPosition(3);
        Ui.clickable(Ui.await(() -> Ui.withText(root, "Styles"))).performClick();
        Fragment styles = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag"));
        System.out.println("styles tool shows: " + StartRunner.visibleTexts(editor));
        ImageView shown = styles.getView().findViewById(com.altarel.styletransfer.R.id.imageView);
        Bitmap original = Ui.await(() -> shown.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) shown.getDrawable()).getBitmap() : null);

        // The list holds the style server's styles; "starry": the stand-in model styles the picture
        for (String style : new String[]{"mosaic", "starry", "sketch"}) Ui.await(() -> Ui.withText(styles.getView(), style));
        Ui.clickable(Ui.await(() -> Ui.withText(styles.getView(), "starry"))).performClick();
        // By content: a layout pass may rebuild the unstyled preview as a new bitmap first
        Ui.await(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(original) ? null : shown);

        // OK: the editor holds the styled picture
        Ui.withText(styles.getView(), editor.getString(android.R.string.ok)).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        Bitmap edited = Ui.await(() -> editor.getBitmap());
        System.out.println("picture " + picture.getWidth() + "x" + picture.getHeight() + ", edited " + edited.getWidth() + "x" + edited.getHeight());
        assertFalse(edited.sameAs(Bitmap.createScaledBitmap(picture, edited.getWidth(), edited.getHeight(), true)));

        // A style list file that reads as nothing: Styles cancels, the editor keeps its picture
        java.nio.file.Files.write(new File(ast, "ast.json").toPath(), new byte[0]);
        Ui.clickable(Ui.await(() -> Ui.withText(root, "Styles"))).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag"));
        System.out.println("styles tool shows: " + StartRunner.visibleTexts(editor));
        assertFalse(editor.isFinishing());
        assertTrue(edited == editor.getBitmap());
    }
}
