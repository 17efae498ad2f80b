package theme;

import com.ethiotelecom.androidsync.R;

/**
 * The theme that the app gives the photo editor.
 */
public final class DefaultTheme {
    private DefaultTheme() {}

    public static final int style = R.style.Imgly_Theme_Default;
}
