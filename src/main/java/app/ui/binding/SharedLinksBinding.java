/*
 * Inflates or binds a layout whose single required child is a fragment container. inflate creates
 * the view from its layout resource and passes it to bind. bind looks the container up by ID and
 * throws a NullPointerException with the ID's resource name when it is absent. getRoot returns the
 * root as a LinearLayout.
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

public final class SharedLinksBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FragmentContainerView sharedLinksFragment;

    private SharedLinksBinding(@NonNull LinearLayout rootView,
       @NonNull FragmentContainerView sharedLinksFragment) {
        this.rootView = rootView;
        this.sharedLinksFragment = sharedLinksFragment;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static SharedLinksBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching, so the caller must add the returned root to a container
        // itself.
        return inflate(inflater, (ViewGroup) null, false);
    }

    @NonNull
    public static SharedLinksBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent, when given, only supplies layout params; the root is attached by addView
        // below only if attachToParent is true, which needs a non-null parent.
        View root = inflater.inflate(R.layout.act_media_shared_links, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SharedLinksBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.shared_links_fragment;
            FragmentContainerView sharedLinksFragment = (FragmentContainerView) ViewBinder.findChildViewById(rootView, id);
            if (sharedLinksFragment == null) {
                break missingId;
            }

            // The single lookup has succeeded; the root is cast to LinearLayout, so another root
            // type throws ClassCastException.
            return new SharedLinksBinding((LinearLayout) rootView, sharedLinksFragment);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
