package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.BrushToolPanel;

/**
 * Brush: behind the licence gate (brush licensed), the editor opens on its only tool, the brush tool; a
 * finger dragged across the shown picture is one stroke of the brush, in its colour (white), along the drag. The GL
 * stand-ins draw nothing, so the stroke is read from the editor's brush state, not from an export.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditBrushTest {

    @Test
    public void aFingerDraggedAcrossThePictureIsABrushStrokeAlongIt() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.BRUSH);
        FragmentActivity preview = EditPictureTest.pictureScreen("edbr");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);
        Ui.await(() -> menu.currentPanel() instanceof BrushToolPanel ? menu.currentPanel().getView() : null);
        EditorShowState shown = state.getStateModel(EditorShowState.class);
        Ui.await(() -> shown.isPreviewReady() ? shown : null);
        shadowOf(Looper.getMainLooper()).idle();

        // A drag from a quarter to three quarters of the picture's width, along its middle
        EditorPreview picture = Browse.find(editor.getWindow().getDecorView(), EditorPreview.class);
        float x = picture.getWidth() / 4f;
        float y = picture.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 2 * x, y, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 3 * x, y, 0));

        // One white stroke through the three points, evenly spaced along one line
        List<PaintChunk> strokes = state.getStateModel(BrushSettings.class).getPainting().createSaveState();
        assertEquals(1, strokes.size());
        assertEquals(0xffffffff, strokes.get(0).getBrush().getColor());
        float[] points = strokes.get(0).getPoints().toArray();
        assertEquals(6, points.length);
        assertTrue(points[0] < points[2]);
        assertEquals(points[2] - points[0], points[4] - points[2], 0.001f);
        assertEquals(points[1], points[3], 0.001f);
        assertEquals(points[1], points[5], 0.001f);
    }
}
