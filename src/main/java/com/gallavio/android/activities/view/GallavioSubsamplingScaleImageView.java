package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * Extends SubsamplingScaleImageView to provide an object with some useful
 * methods to use the library in the application.
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {

    public interface SingleTapListener {
        public void onSingleTap();
    }

    private SingleTapListener tapListener;

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        // Zoom is capped at four times the source pixel size.
        setMaxScale(4.0f);
        setOrientation(ORIENTATION_USE_EXIF);
    }

    public boolean isZoomedIn() {
        // Any scale above fit-to-view counts as zoomed. A 2000x1000 image in a 1000x1000 view fits
        // at 0.5, so scale 0.6 is zoomed.
        return getScale() > getFitScreenScale();
    }

    public void resetZoom() {
        // Returns to the fit scale but keeps the current center point.
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }

    /**
     * Compute the scaling value to be applied when the image is scaled to fit
     * the view. This is done respecting the original image orientation.
     *
     * @return The image scaling factor when it is fitting the view.
     */
    public float getFitScreenScale() {
        // At 90 or 270 degrees, source width and height swap. A 4000x3000 image at 90 degrees in a
        // 1080x1920 view uses 3000x4000, giving min(0.36, 0.48) = 0.36.
        int imageWidth = (getAppliedOrientation() == ORIENTATION_90 || getAppliedOrientation() == ORIENTATION_270)
                ? getSHeight() : getSWidth();
        int imageHeight = (getAppliedOrientation() == ORIENTATION_90 || getAppliedOrientation() == ORIENTATION_270)
                ? getSWidth() : getSHeight();
        return Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
    }

    @Override
    public boolean performClick() {
        // A click counts as handled only when a listener is set.
        if (tapListener != null) {
            tapListener.onSingleTap();
            return true;
        }
        return false;
    }

    public void setSingleTapListener(SingleTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setZoomable(boolean zoomable) {
        setZoomEnabled(zoomable);
    }
}
