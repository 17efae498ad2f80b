package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Themes of the story SDK's modal controllers.
 */
public final class StyleRes {
    public static final int progress_dialog_modal_theme = R.style.ImpProgressDialogModal;
    public static final int modalDialogTheme = R.style.ImpModalDialog;
}
