package com.altarel.IMP.activity.gallery;

import android.view.View;

/**
 * Hides and shows the system navigation bar over the story player, and tells its listener when the
 * bar comes and goes (also when the user brings it back).
 */
public class NavigationBarVisibilityController implements View.OnSystemUiVisibilityChangeListener {

    public interface NavigationBarVisibilityChangeListener {
        void onNavBarDidHide();

        void onNavBarDidShow();
    }

    private static final int HIDDEN_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private View rootView;
    private NavigationBarVisibilityChangeListener listener;

    public NavigationBarVisibilityController(View rootView, NavigationBarVisibilityChangeListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        rootView.setOnSystemUiVisibilityChangeListener(this);
    }

    public void hideNavigationBar() {
        if (rootView != null) {
            rootView.setSystemUiVisibility(HIDDEN_FLAGS);
        }
    }

    public void showNavigationBar() {
        if (rootView != null) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (listener == null) {
            return;
        }
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            listener.onNavBarDidHide();
        } else {
            listener.onNavBarDidShow();
        }
    }

    public void doCleanUp() {
        if (rootView != null) {
            rootView.setOnSystemUiVisibilityChangeListener(null);
        }
        rootView = null;
        listener = null;
    }
}
