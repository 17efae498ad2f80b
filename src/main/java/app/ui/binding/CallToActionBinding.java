/*
 * Binds an inflated call-to-action layout: bind finds the primary image child by ID and returns a
 * holder with that image and the root, or throws a NullPointerException naming the ID when it is
 * absent; getRoot hands back the root as a LinearLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class CallToActionBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView primaryImage;

    private CallToActionBinding(@NonNull LinearLayout rootView, @NonNull ImageView primaryImage) {
        this.rootView = rootView;
        this.primaryImage = primaryImage;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static CallToActionBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.laycalltoaction_primary_image;
            ImageView primaryImage = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (primaryImage == null) {
                break missingId;
            }

            // The root is cast only after the child is found, so a root that is not a LinearLayout
            // fails here with ClassCastException.
            return new CallToActionBinding((LinearLayout) rootView, primaryImage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
