// Stand-in for PesdkRecyclerView (ly.img.android.pesdk.backend.views.abstracts) of the IMG.LY SDK, which is not served:
// the RecyclerView the editor's lists build on, bound to the editor's StateHandler like StateView.
package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class PesdkRecyclerView extends RecyclerView {
    private StateHandler stateHandler;

    public PesdkRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PesdkRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PesdkRecyclerView(Context context) {
        this(context, null, 0);
    }

    /** The StateHandler of the editor the view sits in (a new one in edit mode), or null outside an editor. */
    @Nullable
    public StateHandler getStateHandler() {
        if (stateHandler == null) {
            try {
                stateHandler = isInEditMode() ? new StateHandler(getContext()) : StateHandler.findInContext(getContext());
            } catch (StateHandler.StateHandlerNotFoundException e) {
                e.printStackTrace();
            }
        }
        return stateHandler;
    }
}
