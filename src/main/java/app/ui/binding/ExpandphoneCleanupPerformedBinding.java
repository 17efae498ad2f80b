/*
 * Binds an inflated panel holding an image, two texts and two material buttons. bind resolves the
 * five children by ID, image first and the performed text last, and returns a holder only when all
 * are found. A missing child stops the lookups and raises a NullPointerException whose message
 * carries that child's resource name. getRoot returns the root as a LinearLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class ExpandphoneCleanupPerformedBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView performedImage;

    /**
     * laterButton and shareButton are both MaterialButton and differ only by their IDs, so
     * swapping the two lookups would bind each field to the other button without any error.
     */
    @NonNull
    public final MaterialButton laterButton;

    @NonNull
    public final MaterialButton shareButton;

    @NonNull
    public final TextView shareMessage;

    @NonNull
    public final TextView performedText;

    private ExpandphoneCleanupPerformedBinding(@NonNull LinearLayout rootView,
       @NonNull ImageView performedImage,
       @NonNull MaterialButton laterButton,
       @NonNull MaterialButton shareButton,
       @NonNull TextView shareMessage,
       @NonNull TextView performedText) {
        this.rootView = rootView;
        this.performedImage = performedImage;
        this.laterButton = laterButton;
        this.shareButton = shareButton;
        this.shareMessage = shareMessage;
        this.performedText = performedText;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ExpandphoneCleanupPerformedBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.expandphone_cleanup_performed_img;
            ImageView performedImage = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (performedImage == null) {
                break missingId;
            }

            id = R.id.expandphone_cleanup_performed_later_button;
            MaterialButton laterButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
            if (laterButton == null) {
                break missingId;
            }

            id = R.id.expandphone_cleanup_performed_share_button;
            MaterialButton shareButton = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
            if (shareButton == null) {
                break missingId;
            }

            id = R.id.expandphone_cleanup_performed_share_message;
            TextView shareMessage = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (shareMessage == null) {
                break missingId;
            }

            id = R.id.expandphone_cleanup_performed_txt;
            TextView performedText = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (performedText == null) {
                break missingId;
            }

            // Reached only after all five lookups succeed; the root is cast to LinearLayout here,
            // and a root of another type throws ClassCastException.
            return new ExpandphoneCleanupPerformedBinding((LinearLayout) rootView, performedImage,
                laterButton, shareButton, shareMessage, performedText);
        }
        // id holds the ID of the failed lookup: a layout without the share message ends here with
        // that ID's resource name in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
