package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Themes of the story SDK's modal controllers.
 */
public final class StyleRes {
    public static final int progress_dialog_modal_theme = R.style.ImpProgressDialogModal;
    public static final int modalDialogTheme = R.style.ImpModalDialog;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int ATOMIC_MENU_ANIMATIONS = com.ethiotelecom.androidsync.R.style.ImpATOMICMENUANIMATIONS;
    public static final int editorTheme = com.ethiotelecom.androidsync.R.style.ImpEditorTheme;
    public static final int galleryModalTheme = com.ethiotelecom.androidsync.R.style.ImpGalleryModalTheme;
    public static final int media_grid_modal_theme = com.ethiotelecom.androidsync.R.style.ImpMediagridmodaltheme;
    public static final int modalTheme = com.ethiotelecom.androidsync.R.style.ImpModalTheme;
    public static final int modal_theme = com.ethiotelecom.androidsync.R.style.ImpModaltheme;
}
