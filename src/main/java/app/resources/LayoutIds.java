package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Layouts of the story SDK, under the names its classes inflate them by.
 */
public final class LayoutIds {
    public static final int toast = R.layout.imp_toast;
}
