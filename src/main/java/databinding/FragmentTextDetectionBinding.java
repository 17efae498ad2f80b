/*
 * Looks up the six id-bearing views of fragment_text_detection once, in the constructor: close
 * button, preview image, placeholder text, copy layout, detected text and copy button. Callers get
 * a binding either from inflate, which inflates a fresh tree, or from bind, which wraps a view
 * already inflated.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

/**
 * View binding of layout fragment_text_detection: its root and the views with an id.
 */
public final class FragmentTextDetectionBinding {

    private final android.widget.LinearLayout rootView;

    public final android.widget.Button closeButton;
    public final android.widget.ImageView previewImage;
    public final android.widget.TextView placeholder;
    public final android.widget.LinearLayout copyLayout;
    public final android.widget.TextView detectedText;
    public final android.widget.Button copyButton;

    private FragmentTextDetectionBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        // The order of lookups does not matter, because each one searches the whole tree under the
        // root; a missing id leaves its field null.
        this.closeButton = rootView.findViewById(R.id.closeButton);
        this.previewImage = rootView.findViewById(R.id.previewImage);
        this.placeholder = rootView.findViewById(R.id.placeholder);
        this.copyLayout = rootView.findViewById(R.id.copyLayout);
        this.detectedText = rootView.findViewById(R.id.detectedText);
        this.copyButton = rootView.findViewById(R.id.copyButton);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentTextDetectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false in every case, so whether the root is attached depends only
        // on the check below.
        View root = inflater.inflate(R.layout.fragment_text_detection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentTextDetectionBinding bind(View rootView) {
        return new FragmentTextDetectionBinding((android.widget.LinearLayout) rootView);
    }
}
