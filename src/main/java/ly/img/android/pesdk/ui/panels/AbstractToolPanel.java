package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The base of the editor's tool panels: its view is inflated into the tool container when the tool opens
 * and taken out when it closes; changes made in the panel are recorded at the panel's history level, so
 * they can be undone step by step or reverted as a whole on cancel.
 */
public abstract class AbstractToolPanel {
    private final StateHandler stateHandler;
    @Nullable
    private View panelView;
    @Nullable
    private ViewGroup container;
    private boolean attached = false;

    public AbstractToolPanel(@NonNull StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public HistoryState getHistoryState() {
        return stateHandler.getStateModel(HistoryState.class);
    }

    /** The history level of the panel's own changes (the main menu is 0). */
    protected int getHistoryLevel() {
        return 1;
    }

    /** The settings whose changes the panel records. */
    protected Class<?>[] getHistorySettings() {
        return new Class<?>[0];
    }

    /** The licence feature the panel belongs to; null when it needs none. */
    @Nullable
    public Feature feature() {
        return null;
    }

    @LayoutRes
    protected abstract int getLayoutResource();

    /** Before the panel's view is shown: the view is inflated but not yet animated in. */
    protected void preAttach(Context context, @NonNull View panelView) {
    }

    protected void onAttached(Context context, @NonNull View panelView) {
    }

    protected void onDetached() {
    }

    /** Called before the panel is taken out; answers how long (ms) to wait before the view goes. */
    protected int onBeforeDetach(@NonNull View panelView, boolean revertChanges) {
        return 0;
    }

    @NonNull
    protected Animator createShowAnimator(@NonNull View panelView) {
        Animator animator = ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f);
        animator.setDuration(300);
        return animator;
    }

    @NonNull
    protected Animator createExitAnimator(@NonNull View panelView) {
        Animator animator = ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f);
        animator.setDuration(300);
        return animator;
    }

    /** The tool was opened again while open: show the current values. */
    public void refresh() {
    }

    @Nullable
    public View getView() {
        return panelView;
    }

    public boolean isAttached() {
        return attached;
    }

    /** Inflates the panel's view into the container, records the starting point of its history and shows it. */
    @NonNull
    public View attach(@NonNull ViewGroup container) {
        Context context = container.getContext();
        View view = LayoutInflater.from(context).inflate(getLayoutResource(), container, false);
        this.container = container;
        this.panelView = view;
        preAttach(context, view);
        container.addView(view);
        attached = true;
        if (getHistorySettings().length > 0 && !getHistoryState().hasLevel(getHistoryLevel())) {
            getHistoryState().saveState(getHistoryLevel(), getHistorySettings());
        }
        onAttached(context, view);
        createShowAnimator(view).start();
        return view;
    }

    /** Whether leaving the panel with the back key cancels it (its changes reverted). */
    public boolean isCancelable() {
        return true;
    }

    /** Whether the panel may be closed now. */
    public boolean canDetach() {
        return true;
    }

    /** The panel refused to close. */
    public void onDetachPrevented(boolean revertChanges) {
    }

    /** Animates the panel's view out and removes it. */
    public void detach(boolean revertChanges) {
        final View view = panelView;
        final ViewGroup parent = container;
        attached = false;
        if (view == null) {
            onDetached();
            return;
        }
        int delay = onBeforeDetach(view, revertChanges);
        Animator exit = createExitAnimator(view);
        exit.setStartDelay(delay);
        exit.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (parent != null) parent.removeView(view);
            }
        });
        exit.start();
        panelView = null;
        container = null;
        onDetached();
    }

    /** Cancel: the recorded settings go back to where they were when the panel opened. */
    public void revertChanges() {
        getHistoryState().revertLevel(getHistoryLevel());
    }

    /** The panel is closed for good: its level's history is dropped. */
    @CallSuper
    public void onDetach() {
        if (getHistoryLevel() != 0) getHistoryState().removeLevel(getHistoryLevel());
    }

    /** The panel covers the screen from screenTop (y on the screen) down: the stage keeps the picture above it. */
    protected void updateStageOverlapping(int screenTop) {
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        View stage = showState.getPreviewView();
        if (stage == null) return;
        int[] xy = new int[2];
        stage.getLocationOnScreen(xy);
        showState.setStageInsets(0, 0, 0, Math.max(0, xy[1] + stage.getHeight() - screenTop));
    }

    /** Records the panel's settings as a new step. */
    protected void saveLocalState() {
        getHistoryState().saveState(getHistoryLevel(), getHistorySettings());
    }

    /** Records the end of an edit (a gesture or a finished change) as a step. */
    protected void saveEndState() {
        saveLocalState();
    }

    protected void undoLocalState() {
        getHistoryState().undo(getHistoryLevel());
    }

    protected void redoLocalState() {
        getHistoryState().redo(getHistoryLevel());
    }
}
