/*
 * Gives the horizontal list view's styleable array and its animated attribute index shorter names,
 * taken from the app's generated R class.
 */
package widgetresources;

import com.ethiotelecom.androidsync.R;

/**
 * Styleable attributes of the photo editor's widgets.
 */
public final class WidgetStyleables {
    private WidgetStyleables() {}

    public static final int[] HorizontalListView = R.styleable.ImglyHorizontalListView;
    public static final int HorizontalListView_animated = R.styleable.ImglyHorizontalListView_imglyAnimated;
}
