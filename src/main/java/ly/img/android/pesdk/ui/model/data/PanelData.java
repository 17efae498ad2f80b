package ly.img.android.pesdk.ui.model.data;

import android.util.Log;

import androidx.annotation.Nullable;

import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;

/**
 * A tool of the editor: its id and the panel class that shows it.
 */
public class PanelData extends AbstractAsset {
    private final Class<? extends AbstractToolPanel> panelClass;

    public PanelData(String id, Class<? extends AbstractToolPanel> panelClass) {
        super(id);
        this.panelClass = panelClass;
    }

    /** A new panel of the tool on the state handler, or null when the panel can not be made. */
    @Nullable
    public AbstractToolPanel getToolPanel(StateHandler stateHandler) {
        try {
            return panelClass.getConstructor(StateHandler.class).newInstance(stateHandler);
        } catch (ReflectiveOperationException e) {
            Log.e("IMGLY", "Can not create panel " + panelClass, e);
            return null;
        }
    }

    @Override
    public Class<? extends AbstractAsset> getConfigType() {
        return PanelData.class;
    }
}
