package ly.img.android.pesdk.ui.panels;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import ly.img.android.pesdk.backend.filter.FilterAsset;

/**
 * Stand-in for the FilterPreviewView of the IMG.LY PhotoEditor SDK, which is not served: the preview of one filter
 * in the filter list. The SDK draws the photo through the filter with GL; this stand-in keeps the filter and shows
 * the image it was given, unfiltered.
 */
public class FilterPreviewView extends AppCompatImageView {
    @Nullable
    private FilterAsset filter;

    public FilterPreviewView(Context context) {
        super(context);
    }

    public FilterPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterPreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public FilterAsset getFilter() {
        return filter;
    }

    public void setFilter(@Nullable FilterAsset filter) {
        this.filter = filter;
    }

    /** Draws the preview again with the current filter. */
    public void refreshPreview() {
        invalidate();
    }
}
