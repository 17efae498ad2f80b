package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Themes of the story SDK's screens and dialogs, under the names its classes use.
 */
public final class StyleIds {
    public static final int fullScreen = R.style.ImpFullScreen;
    public static final int fullScreenSecondary = R.style.ImpFullScreenSecondary;
    public static final int phoneModal = R.style.ImpPhoneModal;
    public static final int tabletModal = R.style.ImpTabletModal;
    public static final int prompt = R.style.ImpPrompt;
    public static final int dialogTheme = R.style.ImpDialog;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int modal_phone = com.ethiotelecom.androidsync.R.style.ImpModalphone;
    public static final int modal_tablet = com.ethiotelecom.androidsync.R.style.ImpModaltablet;
}
