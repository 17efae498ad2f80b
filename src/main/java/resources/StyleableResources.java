package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Styleables of the story SDK's views read through the resources package.
 */
public final class StyleableResources {
    public static final int[] mediaTimeView = R.styleable.MediaTimeView;
    public static final int mediaTimeViewTextSize = R.styleable.MediaTimeView_mediaTimeViewTextSize;
    public static final int mediaTimeViewTextColor = R.styleable.MediaTimeView_mediaTimeViewTextColor;
}
