/*
 * Gives the story SDK's strings the field names its code reads them by, each field copying one
 * string id from the generated R class. The values are ids to resolve through Resources.getString
 * or a view's setText, not the text itself, and the text is picked for the current locale at the
 * time of that call.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * Strings of the story SDK, under the names its classes read them by; each holds its own name.
 */
public final class StringIds {
    /**
     * The rotate and flip labels are four separate strings, one per transform, so each transform
     * label needs its own id.
     */
    public static final int rotate_left = R.string.imp_rotate_left;
    public static final int rotate_right = R.string.imp_rotate_right;
    public static final int flip_vertical = R.string.imp_flip_vertical;
    public static final int flip_horizontal = R.string.imp_flip_horizontal;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int collection_download_completed = com.ethiotelecom.androidsync.R.string.imp_collection_download_completed;
    public static final int dismiss_button = com.ethiotelecom.androidsync.R.string.imp_dismiss_button;
    /**
     * download_completed_count and download_completed_single are both R.string, not R.plurals.
     * Choosing between the count and single wording is left to the caller, which picks one id or
     * the other; the same holds for the failed, send and upload pairs below.
     */
    public static final int download_completed_count = com.ethiotelecom.androidsync.R.string.imp_download_completed_count;
    /**
     * primary_type and secondary_type are two further completed-download strings, separate from
     * the count and single forms.
     */
    public static final int download_completed_primary_type = com.ethiotelecom.androidsync.R.string.imp_download_completed_primary_type;
    public static final int download_completed_secondary_type = com.ethiotelecom.androidsync.R.string.imp_download_completed_secondary_type;
    public static final int download_completed_single = com.ethiotelecom.androidsync.R.string.imp_download_completed_single;
    public static final int download_failed_count = com.ethiotelecom.androidsync.R.string.imp_download_failed_count;
    public static final int download_failed_single = com.ethiotelecom.androidsync.R.string.imp_download_failed_single;
    public static final int download_failure_hint = com.ethiotelecom.androidsync.R.string.imp_download_failure_hint;
    /**
     * failure_hint_format stands apart from the three failure_hint strings, and each of them is
     * its own resource.
     */
    public static final int failure_hint_format = com.ethiotelecom.androidsync.R.string.imp_failure_hint_format;
    public static final int retry_button = com.ethiotelecom.androidsync.R.string.imp_retry_button;
    public static final int send_completed_count = com.ethiotelecom.androidsync.R.string.imp_send_completed_count;
    public static final int send_completed_single = com.ethiotelecom.androidsync.R.string.imp_send_completed_single;
    public static final int send_failed_count = com.ethiotelecom.androidsync.R.string.imp_send_failed_count;
    public static final int send_failed_single = com.ethiotelecom.androidsync.R.string.imp_send_failed_single;
    /**
     * Only send and upload have a failed_title string; the download title is downloadErrorTitle at
     * the end.
     */
    public static final int send_failed_title = com.ethiotelecom.androidsync.R.string.imp_send_failed_title;
    public static final int send_failure_hint = com.ethiotelecom.androidsync.R.string.imp_send_failure_hint;
    public static final int upload_completed_count = com.ethiotelecom.androidsync.R.string.imp_upload_completed_count;
    public static final int upload_completed_single = com.ethiotelecom.androidsync.R.string.imp_upload_completed_single;
    public static final int upload_failed_count = com.ethiotelecom.androidsync.R.string.imp_upload_failed_count;
    public static final int upload_failed_single = com.ethiotelecom.androidsync.R.string.imp_upload_failed_single;
    public static final int upload_failed_title = com.ethiotelecom.androidsync.R.string.imp_upload_failed_title;
    public static final int upload_failure_hint = com.ethiotelecom.androidsync.R.string.imp_upload_failure_hint;

    // Names the story SDK reads by; each resource holds or shows its own name.
    public static final int downloadErrorButton = com.ethiotelecom.androidsync.R.string.imp_download_error_button;
    /**
     * downloadErrorMessage and its neighbours copy the imp_download_error resources, distinct from
     * download_failed_single and download_failed_count, so the camelCase and snake_case names do
     * not alias each other.
     */
    public static final int downloadErrorMessage = com.ethiotelecom.androidsync.R.string.imp_download_error_message;
    public static final int downloadErrorTitle = com.ethiotelecom.androidsync.R.string.imp_download_error_title;
}
