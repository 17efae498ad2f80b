package com.altarel.IMP.activity.gallery;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows and hides the story player's header, controls and options over the playing story,
 * together with the navigation bar. LOCKED keeps them shown, TRANSIENT shows them and hides them
 * again after a while, AUTO_HIDE hides them now, TOGGLE leaves them as they are and lets a tap
 * switch them.
 */
public class StoryEditorOverlayController {

    public enum Mode {
        LOCKED,
        TRANSIENT,
        AUTO_HIDE,
        TOGGLE
    }

    private static final long AUTO_HIDE_DELAY_MS = 3000;
    private static final long FADE_DURATION_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlay();
        }
    };

    private NavigationBarVisibilityController navigationBarController;
    private View headerView;
    private View controlsView;
    private View configView;
    private Mode mode = Mode.LOCKED;
    private boolean overlayVisible = true;

    public StoryEditorOverlayController(NavigationBarVisibilityController navigationBarController) {
        this.navigationBarController = navigationBarController;
    }

    public void setHeaderView(View view) {
        headerView = view;
    }

    public void setControlsView(View view) {
        controlsView = view;
    }

    public void setConfigView(View view) {
        configView = view;
    }

    public void setOverlayMode(Mode newMode) {
        mode = newMode;
        handler.removeCallbacks(hideRunnable);
        switch (newMode) {
            case LOCKED:
                showOverlay();
                break;
            case TRANSIENT:
                showOverlay();
                handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
                break;
            case AUTO_HIDE:
                hideOverlay();
                break;
            case TOGGLE:
                break;
        }
    }

    /**
     * Switches the overlay on a tap, unless it is locked.
     */
    public void toggleOverlay() {
        if (mode == Mode.LOCKED) {
            return;
        }
        handler.removeCallbacks(hideRunnable);
        if (overlayVisible) {
            hideOverlay();
        } else {
            showOverlay();
            if (mode == Mode.TRANSIENT) {
                handler.postDelayed(hideRunnable, AUTO_HIDE_DELAY_MS);
            }
        }
    }

    /**
     * The user brought the navigation bar back: the overlay comes with it for a while.
     */
    public void onNavBarDidShow() {
        if (!overlayVisible && mode != Mode.LOCKED) {
            setOverlayMode(Mode.TRANSIENT);
        }
    }

    public void onNavBarDidHide() {
        if (overlayVisible && mode != Mode.LOCKED) {
            hideOverlay();
        }
    }

    private void showOverlay() {
        overlayVisible = true;
        fade(headerView, true);
        fade(controlsView, true);
        fade(configView, true);
        if (navigationBarController != null) {
            navigationBarController.showNavigationBar();
        }
    }

    private void hideOverlay() {
        overlayVisible = false;
        fade(headerView, false);
        fade(controlsView, false);
        fade(configView, false);
        if (navigationBarController != null) {
            navigationBarController.hideNavigationBar();
        }
    }

    private static void fade(final View view, final boolean show) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_DURATION_MS);
        } else {
            view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public void cleanup() {
        handler.removeCallbacks(hideRunnable);
        navigationBarController = null;
        headerView = null;
        controlsView = null;
        configView = null;
    }
}
