package resources;

/**
 * Resources of the story SDK, under the names its classes use.
 */
public final class MessageIds {

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int dialogButton = com.ethiotelecom.androidsync.R.string.imp_dialog_button;
    public static final int errorTitle = com.ethiotelecom.androidsync.R.string.imp_error_title;
    public static final int invalidPresentationMessage = com.ethiotelecom.androidsync.R.string.imp_invalid_presentation_message;
}
