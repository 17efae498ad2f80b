package start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;
import ly.img.android.pesdk.ui.panels.item.FrameItem;

/**
 * Frames: behind the licence gate (frames licensed), the main menu's frame tool on a picture with no frame
 * opens the frame list that the app's registry fills; the frame chosen there is the picture's frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditFrameTest {

    @Test
    public void theFrameChosenInTheFrameListIsThePicturesFrame() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.FRAME);
        FragmentActivity preview = EditPictureTest.pictureScreen("edfr");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);

        Ui.clickable(Ui.await(() -> Ui.withText(editor.getWindow().getDecorView(), "Frame"))).performClick();
        FrameToolPanel frames = Ui.await(() -> menu.currentPanel() instanceof FrameToolPanel
                ? (FrameToolPanel) menu.currentPanel() : null);
        RecyclerView list = Ui.await(() -> frames.getView().findViewById(R.id.imgly_option_list));
        Ui.clickable(Ui.await(() -> frame(list, "imgly_frame_dia"))).performClick();
        assertEquals("imgly_frame_dia", state.getStateModel(FrameSettings.class).getFrameConfig().getId());
    }

    /** The shown item of the frame list with this id, or null. */
    private static View frame(RecyclerView list, String id) {
        List<? extends DataSourceInterface> items = ((DataSourceAdapter) list.getAdapter()).getData();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position >= 0 && id.equals(((FrameItem) items.get(position)).getItemId())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
