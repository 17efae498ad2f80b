package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.altarel.realtimes.photoutils.editor.PhotoEditor;
import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;
import com.altarel.rtscannersdk.ui.PreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.File;

import app.media4.PhotoEditorIntentFactory;
import resources.StringIds;
import resources.ViewIds;

/**
 * Edit a page: a page scanned up to the preview (values-mcc050), then its "Edit", behind the
 * story SDK's key check, opens the RealTimes photo editor on the page; Transform, Rotation turns it a quarter, Save
 * writes it over the page file and closes the editor, whose result the preview takes: it shows the turned page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class ScanEditPageTest {

    @Test
    public void anEditedPageReplacesThePageAndThePreviewShowsIt() throws Exception {
        FragmentActivity scanner = scannedPage();
        ShadowActivity.IntentForResult toEditor = edit(scanner);
        File page = page(toEditor);
        Bitmap before = BitmapFactory.decodeFile(page.getPath());
        long modified = page.lastModified();
        System.out.println("page: " + page + " " + before.getWidth() + "x" + before.getHeight());
        assertTrue(before.getHeight() > before.getWidth());

        // In the editor: Transform, Rotation, a quarter turn, OK, then Save
        PhotoEditor editor = editor(toEditor);
        View root = editor.getWindow().getDecorView();
        Ui.clickable(Ui.await(() -> Ui.withText(root, editor.getString(StringIds.transform)))).performClick();
        Ui.clickable(Ui.await(() -> Ui.withText(root, editor.getString(StringIds.rotation_view_name)))).performClick();
        Fragment rotation = Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag"));
        Ui.await(() -> Browse.find(rotation.getView(), ImageButton.class)).performClick();
        Ui.withText(rotation.getView(), editor.getString(android.R.string.ok)).performClick();
        Ui.await(() -> editor.getSupportFragmentManager().findFragmentByTag("editor_fragment_tag") == null ? editor : null);
        save(editor);

        // The page file holds the turned page, and the preview, given the editor's result, shows it
        Bitmap after = BitmapFactory.decodeFile(page.getPath());
        System.out.println("edited: " + after.getWidth() + "x" + after.getHeight() + ", was modified " + modified + " now " + page.lastModified());
        assertEquals(before.getWidth(), after.getHeight());
        assertEquals(before.getHeight(), after.getWidth());
        assertEquals(page.getPath(), shadowOf(editor).getResultIntent().getStringExtra(PhotoEditor.RESULT_EDIT_PHOTO));
        shadowOf(scanner).receiveResult(toEditor.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ImageView preview = (ImageView) Ui.await(() -> Scan.shown(scanner, PreviewFragment.class, R.id.preview));
        Bitmap shown = Ui.await(() -> {
            Bitmap bitmap = preview.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) preview.getDrawable()).getBitmap() : null;
            return bitmap != null && bitmap.getWidth() == after.getWidth() ? bitmap : null;
        });
        assertEquals(after.getHeight(), shown.getHeight());
    }

    /** A page scanned up to the preview (values-mcc050), behind the story SDK's key check. Returns the scanner. */
    static FragmentActivity scannedPage() throws Exception {
        Scan scan = Scan.toPreview(Browse.activityOf(Browse.galleryWithScreenshots("alice", "secret", Color.RED)),
                ScanDocumentTest.jpeg(ScanDocumentTest.page()));
        CollageTest.behindTheKeyCheck();
        return scan.scanner;
    }

    /** The scan preview's "Edit": returns the request that starts the RealTimes photo editor on the page. */
    static ShadowActivity.IntentForResult edit(FragmentActivity scanner) throws Exception {
        Ui.await(() -> Scan.shown(scanner, PreviewFragment.class, R.id.editButton)).performClick();
        ShadowActivity.IntentForResult toEditor = Ui.await(() -> shadowOf(scanner).getNextStartedActivityForResult());
        assertEquals(PhotoEditor.class.getName(), toEditor.intent.getComponent().getClassName());
        return toEditor;
    }

    /** The page file the editor saves over. */
    static File page(ShadowActivity.IntentForResult toEditor) {
        PhotoEditorOptions options = toEditor.intent.getBundleExtra(PhotoEditorIntentFactory.EXTRA_PHOTO_EDITOR_BUNDLE_KEY)
                .getParcelable(PhotoEditorIntentFactory.EXTRA_PHOTO_EDITOR_OPTIONS_KEY);
        return new File(options.getSaveDir(), options.getFileName());
    }

    /** The photo editor, opened as the scanner started it, with the page loaded. */
    static PhotoEditor editor(ShadowActivity.IntentForResult toEditor) throws Exception {
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class, toEditor.intent).setup().get();
        Ui.await(() -> editor.getBitmap());
        return editor;
    }

    /** Clicks the list's row showing the text (a tool in the editor's tool bar, which scrolls sideways), scrolling the list until it shows. */
    static void pick(RecyclerView list, String text) throws Exception {
        int[] next = {0};
        Ui.clickable(Ui.await(() -> {
            View row = Ui.withText(list, text);
            if (row == null) list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
            return row;
        })).performClick();
    }

    /** The editor's Save, once a tool's result is in: it writes the page and closes. */
    static void save(PhotoEditor editor) throws Exception {
        Ui.await(() -> { View save = editor.findViewById(ViewIds.saveButton); return save.isShown() && save.isEnabled() ? save : null; })
                .performClick();
        Ui.await(() -> editor.isFinishing() ? editor : null);
    }
}
