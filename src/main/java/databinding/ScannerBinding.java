/*
 * Wraps layout scanner, whose root is a FrameLayout, and exposes its thirteen id-bearing views as
 * final fields set once in the constructor. They cover a CameraX PreviewView with an overlay
 * image, close, help and capture buttons, a capture hint, a progress layout and indicator, a page
 * preview image with its layout and page count, a done button and a scan animation image.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

/**
 * View binding of layout scanner: its root and the views with an id.
 */
public final class ScannerBinding {

    private final android.widget.FrameLayout rootView;

    /**
     * Typed as androidx.camera.view.PreviewView, so the layout must declare that class for this
     * id, or the assignment fails with ClassCastException at bind time.
     */
    public final androidx.camera.view.PreviewView previewView;
    public final android.widget.ImageView overlayImage;
    public final android.widget.ImageButton buttonClose;
    public final android.widget.ImageButton buttonHelp;
    public final android.widget.TextView captureHint;
    public final android.widget.FrameLayout layoutProgress;
    public final com.google.android.material.progressindicator.CircularProgressIndicator progressCapture;
    public final android.widget.ImageButton buttonCapture;
    public final android.widget.FrameLayout layoutPagePreview;
    public final android.widget.ImageView imagePagePreview;
    public final android.widget.TextView textPageCount;
    public final android.widget.Button buttonDone;
    public final android.widget.ImageView imageScanAnimation;

    private ScannerBinding(android.widget.FrameLayout rootView) {
        this.rootView = rootView;
        this.previewView = rootView.findViewById(R.id.previewView);
        this.overlayImage = rootView.findViewById(R.id.overlayImage);
        this.buttonClose = rootView.findViewById(R.id.buttonClose);
        this.buttonHelp = rootView.findViewById(R.id.buttonHelp);
        this.captureHint = rootView.findViewById(R.id.captureHint);
        this.layoutProgress = rootView.findViewById(R.id.layoutProgress);
        this.progressCapture = rootView.findViewById(R.id.progressCapture);
        this.buttonCapture = rootView.findViewById(R.id.buttonCapture);
        this.layoutPagePreview = rootView.findViewById(R.id.layoutPagePreview);
        this.imagePagePreview = rootView.findViewById(R.id.imagePagePreview);
        this.textPageCount = rootView.findViewById(R.id.textPageCount);
        this.buttonDone = rootView.findViewById(R.id.buttonDone);
        this.imageScanAnimation = rootView.findViewById(R.id.imageScanAnimation);
    }

    public android.widget.FrameLayout getRoot() {
        return rootView;
    }

    public static ScannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // inflate with attach true would return parent rather than the new root, so binding that
        // result would cast the wrong view; attaching separately below keeps bind on the inflated
        // root.
        View root = inflater.inflate(R.layout.scanner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScannerBinding bind(View rootView) {
        return new ScannerBinding((android.widget.FrameLayout) rootView);
    }
}
