package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.StateHandlerOwner;

/**
 * A ViewGroup.FrameLayout with a StateHandler
 * <p>
 * Please implement custom ViewGroup.FrameLayout Views with this class
 */
abstract public class StateFrameLayout extends FrameLayout implements StateHandlerOwner {
    private StateHandler stateHandler;
    protected EditorShowState showState;
    protected float density = 1;

    /**
     * constructor with default 0 argument
     *
     * @param context the view is attached to
     * @param attrs   if applied to the manifest file
     */
    public StateFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor
     *
     * @param context  the view is attached to
     * @param attrs    if applied to the manifest file
     * @param defStyle if a theme is applied
     */
    public StateFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The handler must be resolved before showState is read from it below, so this assignment
        // has to stay first.
        this.stateHandler = getStateHandler();

        // Pixels per dp, for example 2.0 on an xhdpi screen. The field default of 1 only holds
        // until this line runs.
        density = getResources().getDisplayMetrics().density;
        showState = stateHandler.getStateModel(EditorShowState.class);
    }

    /**
     * Get (and creates if necessary) the StateHandler of the view
     *
     * @return a StateHandler or in edit mode a new Dummy StateHandler
     */
    @Override
    public StateHandler getStateHandler() {
        // Resolved once and then cached. In edit mode a standalone StateHandler is created,
        // because the layout preview has no editor context.
        if (stateHandler == null) {
            if (isInEditMode()) {
                stateHandler = new StateHandler(getContext());
            } else try {
                stateHandler = StateHandler.findInContext(getContext());

            } catch (StateHandler.StateHandlerNotFoundException e) {
                e.printStackTrace();
            }
        }
        return stateHandler;
    }

    /**
     * In this function you can bind your StateHandlers listener to the StateHandler
     * Will called after AttachedToWindow, so the StateHandler will be binded
     *
     * @param stateHandler the StateHandler binding to
     */
    protected void onStateHandlerAttached(StateHandler stateHandler) {
    }

    /**
     * In this function you can un bind your StateHandlers listener from the StateHandler
     * Will called after DetachedFromWindow, so the StateHandler will be not binded
     *
     * @param stateHandler the StateHandler binding to
     */
    protected void onStateHandlerDetached(StateHandler stateHandler) {
    }

    /**
     * Will called if the view get attached to an window
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subclass hook runs before registration, so it can set up its bindings before the
        // first event is delivered.
        onStateHandlerAttached(stateHandler);
        stateHandler.registerListener(this);
    }

    /**
     * Will called if the view get detached to an window
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach reverses attach: the listener is removed first, and only then does the subclass
        // hook unbind.
        stateHandler.unregisterListener(this);
        onStateHandlerDetached(stateHandler);
    }
}
