/*
 * Inflates or binds a screen made of an app bar and a fragment container. inflate turns the layout
 * into a view and hands it to bind. bind first finds the app bar child and wraps it with
 * AppBarBinding.bind, then finds the fragment container. A missing ID at either level ends in a
 * NullPointerException naming it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentContainerView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class FoldersLinksBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarBinding appBar;

    @NonNull
    public final FragmentContainerView linksFragment;

    private FoldersLinksBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding appBar,
       @NonNull FragmentContainerView linksFragment) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.linksFragment = linksFragment;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FoldersLinksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    @NonNull
    public static FoldersLinksBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent only shapes the root's layout params here; attaching is done separately below
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.act_folders_links, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FoldersLinksBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.appbar;
            View appBarView = ViewBinder.findChildViewById(rootView, id);
            if (appBarView == null) {
                break missingId;
            }
            // AppBarBinding.bind casts this child to AppBarLayout and checks its four inner IDs;
            // its exception is not caught, so a missing toolbar, for example, surfaces from this
            // bind with the toolbar's ID.
            AppBarBinding appBar = AppBarBinding.bind(appBarView);

            id = R.id.folders_links_fragment;
            FragmentContainerView linksFragment = (FragmentContainerView) ViewBinder.findChildViewById(rootView, id);
            if (linksFragment == null) {
                break missingId;
            }

            return new FoldersLinksBinding((LinearLayout) rootView, appBar, linksFragment);
        }
        // id is the ID of whichever lookup in this block returned null, so the message names it as
        // package:type/entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
