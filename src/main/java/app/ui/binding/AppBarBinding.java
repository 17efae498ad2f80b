/*
 * Wraps an already-inflated app bar view and resolves its search view, tab layout, toolbar and
 * progress spinner into typed final fields. The only entry point is bind, which looks up each
 * child by resource ID in a fixed order. It either returns a fully populated holder or throws,
 * naming the first ID it could not find. Nothing is inflated here, so the caller supplies the view
 * and keeps it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.CustomFontTabLayout;
import com.google.android.material.appbar.AppBarLayout;

import views.ViewBinder;

public final class AppBarBinding {

    /**
     * Holds the same object as appBar, because bind passes the one root view for both; with no
     * getter, callers reach the root through appBar.
     */
    @NonNull
    private final AppBarLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final SearchView searchView;

    @NonNull
    public final CustomFontTabLayout tabLayout;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final ProgressBar progressSpinner;

    private AppBarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appBar,
       @NonNull SearchView searchView, @NonNull CustomFontTabLayout tabLayout,
       @NonNull Toolbar toolbar, @NonNull ProgressBar progressSpinner) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.searchView = searchView;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.progressSpinner = progressSpinner;
    }

    @NonNull
    public static AppBarBinding bind(@NonNull View rootView) {
        int id;
        // The cast runs before any lookup, so a root that is not an AppBarLayout fails with
        // ClassCastException rather than the missing-ID error.
        AppBarLayout appBar = (AppBarLayout) rootView;

        // Each null check breaks out of this block to the throw below, and id keeps the value of
        // the lookup that failed: a null toolbar leaves id at R.id.toolbar, so the message names
        // it.
        missingId: {
            id = R.id.searchView;
            SearchView searchView = (SearchView) ViewBinder.findChildViewById(rootView, id);
            if (searchView == null) {
                break missingId;
            }

            id = R.id.tablayout;
            CustomFontTabLayout tabLayout = (CustomFontTabLayout) ViewBinder.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBinder.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_progress_spinner;
            ProgressBar progressSpinner = (ProgressBar) ViewBinder.findChildViewById(rootView, id);
            if (progressSpinner == null) {
                break missingId;
            }

            return new AppBarBinding((AppBarLayout) rootView, appBar, searchView, tabLayout, toolbar,
                progressSpinner);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
