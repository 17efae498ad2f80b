/*
 * CoordinatorLayout behavior that sets the bottom margin of a scrollbar placeholder to the toolbar
 * height minus how far the app bar has collapsed. It reacts to app bar and bottom navigation
 * changes, finds the placeholder and app bar lazily, and registers a listener that records the
 * collapse amount in scrollOffset. On each dependency change it checks that the placeholder is
 * still attached; if not, it unregisters the listener and drops both cached views so they are
 * looked up again. Subclasses can supply their own listener through createOffsetListener.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ScrollbarShrinkingBehavior extends CoordinatorLayout.Behavior<ViewGroup> {

    protected CoordinatorLayout coordinatorLayout;
    /**
     * Holds the absolute app bar offset written by the listener. toolbarHeight is re-read on every
     * app bar change.
     */
    protected int scrollOffset;
    protected int toolbarHeight;

    private RelativeLayout placeHolderView;
    private AppBarLayout appBarLayout;
    protected OffsetListener offsetListener;

    public ScrollbarShrinkingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull ViewGroup child,
            @NonNull View dependency) {
        // Bottom navigation changes also trigger onDependentViewChanged, but only app bar changes
        // move the margin.
        return dependency instanceof BottomNavigationView || dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull ViewGroup child,
            @NonNull View dependency) {
        // The coordinator is stored first because the attachment check and the lookups use it.
        // Validation runs before findViews, so a detached placeholder is replaced in the same
        // pass.
        setCoordinatorLayout(parent);
        validatePlaceHolder();
        findViews();
        return handleAppBar(child, dependency);
    }

    private boolean handleAppBar(ViewGroup child, View dependency) {
        boolean changed = false;
        if (dependency instanceof AppBarLayout) {
            // The app bar must contain a view with the toolbar id.
            View toolbarView = dependency.findViewById(R.id.toolbar);
            toolbarHeight = toolbarView.getHeight();
            applyBottomMargin(coordinatorLayout, child);
            changed = true;
        }
        return changed;
    }

    private void applyBottomMargin(CoordinatorLayout parent, ViewGroup child) {
        if (placeHolderView != null) {
            // Example: a 150px toolbar with the app bar collapsed by 100px leaves a 50px margin;
            // collapsed by 150 it gives 0.
            int marginBottom = toolbarHeight - scrollOffset;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) placeHolderView.getLayoutParams();

            params.setMargins(0, 0, 0, marginBottom);
            placeHolderView.setLayoutParams(params);
        }
    }

    private void setCoordinatorLayout(CoordinatorLayout newCoordinatorLayout) {
        if (coordinatorLayout != newCoordinatorLayout) {
            this.coordinatorLayout = newCoordinatorLayout;
        }
    }

    private void findViews() {
        if (placeHolderView == null) {
            // Id of the scrollbar placeholder in the layout is the same in all screens
            placeHolderView = (RelativeLayout)
                    coordinatorLayout.findViewById(R.id.fullsource_scrollbar_place_holder);
            // If the placeholder found in the coordinator fails the attachment check, each child
            // of the fragment container is searched. When several match, the last attached one is
            // kept.
            if (!isViewAttached(placeHolderView)) {
                findPlaceHolderInFragments();
            }

        }
        if (appBarLayout == null) {
            // Requires a view with the appbar id in the coordinator. The listener is added only
            // when the app bar is first found, or found again after clearViews.
            appBarLayout = (AppBarLayout) coordinatorLayout
                    .findViewById(R.id.appbar);

            appBarLayout.addOnOffsetChangedListener(getOffsetListener());
        }
    }

    private void findPlaceHolderInFragments() {
        // The scrollbar belongs to a fragment, so it is looked up inside the fragment container.
        ViewGroup parentView = coordinatorLayout.getRootView().findViewById(R.id.common_fragmentcontainer);
        if (parentView != null) {
            int total = parentView.getChildCount();
            for (int i = 0; i < total; i++) {
                View fragmentView = parentView.getChildAt(i);
                View scrollBar = fragmentView
                        .findViewById(R.id.fullsource_scrollbar_place_holder);
                if (isViewAttached(scrollBar)) {
                    placeHolderView = (RelativeLayout) scrollBar;
                }
            }
        }
    }

    private void validatePlaceHolder() {
        if (!isViewAttached(placeHolderView)) {
            // Clear all objects
            detachOffsetListener();
            clearViews();
        }
    }

    private boolean isViewAttached(View view) {
        // Hidden views and views outside the coordinator's bounds fail doViewsOverlap against the
        // coordinator itself, so they count as not attached.
        return view != null
                && coordinatorLayout != null
                && coordinatorLayout.doViewsOverlap(coordinatorLayout, view);
    }

    private void clearViews() {
        placeHolderView = null;
        appBarLayout = null;
    }

    private void detachOffsetListener() {
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(getOffsetListener());
        }
        // Dropping the listener makes getOffsetListener create a fresh one for the next app bar,
        // so the removed instance is not added again.
        offsetListener = null;
    }

    private OffsetListener getOffsetListener() {
        if (offsetListener == null) {
            // Created on first use, so a subclass's createOffsetListener supplies the instance.
            offsetListener = createOffsetListener();
        }
        return offsetListener;
    }

    protected OffsetListener createOffsetListener() {
        return new OffsetListener();
    }

    protected class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only stores the collapse distance as a positive number; the margin is recomputed on
            // the next dependency change.
            scrollOffset = Math.abs(verticalOffset);
        }
    }
}
