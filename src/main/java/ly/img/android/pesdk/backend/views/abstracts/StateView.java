package ly.img.android.pesdk.backend.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.StateHandlerOwner;

/**
 * A View with a StateHandler
 * <p>
 * Please implement custom Views with this class
 */
public abstract class StateView extends View implements StateHandlerOwner {
    protected float density;
    private StateHandler stateHandler = null;
    /**
     * True from onAttachedToWindow until onDetachedFromWindow. It is set before the attach hook
     * runs, so subclasses already see it as true.
     */
    protected boolean attached = false;

    /**
     * constructor with default 0 argument
     *
     * @param context the view is attached to
     * @param attrs   if applied to the manifest file
     */
    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor with default 0, 0 arguments
     *
     * @param context      the view is attached to
     * @param attrs        if applied to the manifest file
     * @param defStyleAttr if a theme is applied
     */
    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Default constructor
     *
     * @param context      the view is attached to
     * @param attrs        if applied to the manifest file
     * @param defStyleAttr if a theme is applied
     * @param defStyleRes  if a default theme is applied
     */
    public StateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Resolved eagerly so the attach and detach callbacks can use the field directly.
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
    public final StateHandler getStateHandler() {
        // Final, so subclasses cannot replace the lookup. In edit mode a standalone handler is
        // created, because the preview has no editor context.
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler(getContext());
                } else {
                    stateHandler = StateHandler.findInContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                e.printStackTrace();
            }
        }
        return stateHandler;
    }

    /**
     * Will called if the view get attached to an window
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Flag is set before the hook and registration, so code running from either sees the view
        // as attached.
        attached = true;

        onStateHandlerAttached(stateHandler);
        stateHandler.registerListener(this);
    }

    /**
     * Handle onAttached Event
     *
     * @param stateHandler The attached stateHandler
     */
    protected void onStateHandlerAttached(StateHandler stateHandler) {
    }

    /**
     * Will called if the view get detached of an window
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Listener is removed before the detach hook, mirroring attach in reverse.
        stateHandler.unregisterListener(this);
        onStateHandlerDetached(stateHandler);
    }

    /**
     * Handle detach event
     *
     * @param stateHandler The state event which was attached
     */
    protected void onStateHandlerDetached(StateHandler stateHandler) {
    }
}
