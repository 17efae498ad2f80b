/*
 * Every public field is looked up once by id in the constructor and held from then on, so reading
 * a view later costs no search. inflate and bind both end in the constructor. bind casts the given
 * view to FrameLayout, so a root of another type fails with ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

/**
 * View binding of layout crop: its root and the views with an id.
 */
public final class CropBinding {

    private final android.widget.FrameLayout rootView;

    public final android.widget.ImageView imageView;
    public final com.altarel.rtscannersdk.ui.CropOverlayView cropView;
    public final android.widget.Button backButton;
    public final android.widget.Button cropButton;
    public final android.widget.LinearLayout progressContainer;
    public final com.google.android.material.progressindicator.CircularProgressIndicator progressIndicator;
    public final android.widget.TextView statusText;

    private CropBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id absent under this root, so a field can be null when
        // bound to some other view tree.
        this.imageView = rootView.findViewById(R.id.imageView);
        this.cropView = rootView.findViewById(R.id.cropView);
        this.backButton = rootView.findViewById(R.id.backButton);
        this.cropButton = rootView.findViewById(R.id.cropButton);
        this.progressContainer = rootView.findViewById(R.id.progressContainer);
        this.progressIndicator = rootView.findViewById(R.id.progressIndicator);
        this.statusText = rootView.findViewById(R.id.statusText);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static CropBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent is passed with false so the root takes layout params from it without being
        // attached here; addView below attaches when asked, and then needs a non-null parent.
        View root = inflater.inflate(R.layout.crop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CropBinding bind(View rootView) {
        return new CropBinding((android.widget.FrameLayout) rootView);
    }
}
