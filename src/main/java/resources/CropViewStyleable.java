package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Styleable attributes of the editor's crop views: their stroke and fill colours.
 */
public final class CropViewStyleable {
    private CropViewStyleable() {}

    public static final int[] ATTRS = R.styleable.ImglyCropView;
    public static final int STROKE_COLOR = R.styleable.ImglyCropView_imglyCropStrokeColor;
    public static final int FILL_COLOR = R.styleable.ImglyCropView_imglyCropFillColor;
}
