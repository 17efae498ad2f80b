/*
 * Binds an inflated layout with an image and a text: bind finds the two children by ID, image
 * first, and returns a holder with them and the root, or throws a NullPointerException naming the
 * first ID it could not find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class ExpandphoneProgressBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView progressImage;

    @NonNull
    public final TextView progressText;

    private ExpandphoneProgressBinding(@NonNull LinearLayout rootView,
       @NonNull ImageView progressImage, @NonNull TextView progressText) {
        this.rootView = rootView;
        this.progressImage = progressImage;
        this.progressText = progressText;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ExpandphoneProgressBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.expandphone_progress_img;
            ImageView progressImage = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (progressImage == null) {
                break missingId;
            }

            id = R.id.expandphone_progress_txt;
            TextView progressText = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (progressText == null) {
                break missingId;
            }

            // Both lookups have succeeded; the root is cast to LinearLayout here, and any other
            // root type throws ClassCastException.
            return new ExpandphoneProgressBinding((LinearLayout) rootView, progressImage,
                progressText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
