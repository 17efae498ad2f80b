package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.StateHandlerOwner;

/**
 * A ViewGroup.RelativeLayout with a StateHandler
 * <p>
 * Please implement custom ViewGroup.RelativeLayout with this class
 */
public abstract class StateRelativeLayout extends RelativeLayout implements StateHandlerOwner {
    protected float density;
    private StateHandler stateHandler = null;

    /**
     * constructor with default 0 argument
     *
     * @param context the view is attached to
     * @param attrs   if applied to the manifest file
     */
    public StateRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Default constructor
     *
     * @param context      the view is attached to
     * @param attrs        if applied to the manifest file
     * @param defStyleAttr if a theme is applied
     */
    public StateRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Resolved eagerly here so the attach and detach callbacks can use the field directly.
        stateHandler = getStateHandler();

        // Pixels per dp, for example 2.0 on an xhdpi screen.
        density = getResources().getDisplayMetrics().density;
    }

    /**
     * Get (and creates if necessary) the StateHandler of the view
     *
     * @return a StateHandler or in edit mode a new Dummy StateHandler
     */
    @Override
    public StateHandler getStateHandler() {
        // Resolved once and then cached. In edit mode a standalone handler is created. Otherwise a
        // missing handler ends construction with a RuntimeException.
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler(getContext());
                } else {
                    stateHandler = StateHandler.findInContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                throw new RuntimeException(e);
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
        // The subclass hook runs before registration, so its bindings exist before any event
        // arrives.
        onStateHandlerAttached(stateHandler);
        stateHandler.registerListener(this);
    }

    /**
     * Will called if the view get detached to an window
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Reverse order of attach: the listener is removed first, then the subclass hook unbinds.
        stateHandler.unregisterListener(this);
        onStateHandlerDetached(stateHandler);
    }
}
