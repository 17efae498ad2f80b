/*
 * Holds ten views of layout preview, each found by id once when the binding is made: back and save
 * buttons, the preview image, a progress container and indicator, a thumbnails RecyclerView, and
 * rescan, add page, edit and OCR buttons. The root must be a LinearLayout; bind casts to it and so
 * rejects any other root with ClassCastException.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

/**
 * View binding of layout preview: its root and the views with an id.
 */
public final class PreviewBinding {

    /**
     * The root stays private; getRoot is its only accessor.
     */
    private final android.widget.LinearLayout rootView;

    public final android.widget.Button backButton;
    public final android.widget.Button saveButton;
    public final android.widget.ImageView preview;
    public final android.widget.FrameLayout progressContainer;
    public final com.google.android.material.progressindicator.CircularProgressIndicator progressIndicator;
    public final androidx.recyclerview.widget.RecyclerView thumbnails;
    public final android.widget.Button rescanButton;
    public final android.widget.Button addPageButton;
    public final android.widget.Button editButton;
    public final android.widget.Button ocrButton;

    private PreviewBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.backButton);
        this.saveButton = rootView.findViewById(R.id.saveButton);
        this.preview = rootView.findViewById(R.id.preview);
        this.progressContainer = rootView.findViewById(R.id.progressContainer);
        this.progressIndicator = rootView.findViewById(R.id.progressIndicator);
        // Only the view is found here; this binding sets no adapter or layout manager on the
        // thumbnails.
        this.thumbnails = rootView.findViewById(R.id.thumbnails);
        this.rescanButton = rootView.findViewById(R.id.rescanButton);
        this.addPageButton = rootView.findViewById(R.id.addPageButton);
        this.editButton = rootView.findViewById(R.id.editButton);
        this.ocrButton = rootView.findViewById(R.id.ocrButton);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static PreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.preview, parent, false);
        // Attaching after inflating rather than during it lets bind run on the same root either
        // way; parent must not be null here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static PreviewBinding bind(View rootView) {
        return new PreviewBinding((android.widget.LinearLayout) rootView);
    }
}
