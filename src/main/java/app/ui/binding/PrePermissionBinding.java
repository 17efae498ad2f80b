/*
 * Inflates or binds a scrolling screen with a title, a description, an image and one material
 * button. inflate builds the view from its layout resource and calls bind. bind finds the four
 * children by ID in the order button, description, image, title. The result holds them with the
 * root as a ScrollView, and any ID not found stops the lookups with a NullPointerException naming
 * it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.button.MaterialButton;

import views.ViewBinder;

public final class PrePermissionBinding {

    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton button;

    @NonNull
    public final TextView description;

    @NonNull
    public final ImageView image;

    @NonNull
    public final TextView title;

    private PrePermissionBinding(@NonNull ScrollView rootView, @NonNull MaterialButton button,
       @NonNull TextView description, @NonNull ImageView image, @NonNull TextView title) {
        this.rootView = rootView;
        this.button = button;
        this.description = description;
        this.image = image;
        this.title = title;
    }

	@NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    @NonNull
    public static PrePermissionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must add the returned root
        // to a container itself.
        return inflate(inflater, (ViewGroup) null, false);
    }

    @NonNull
    public static PrePermissionBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing false leaves attaching to the check below, so the parent only provides layout
        // params; with attachToParent true and a null parent, addView throws.
        View root = inflater.inflate(R.layout.act_pre_permission, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PrePermissionBinding bind(@NonNull View rootView) {
        int id;
        // The lookup order decides which ID is reported: if both the image and the title are
        // absent, the image ID is the one in the message.
        missingId: {
            id = R.id.pre_permission_button;
            MaterialButton button = (MaterialButton) ViewBinder.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.pre_permission_description;
            TextView description = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.pre_permission_image;
            ImageView image = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.pre_permission_title;
            TextView title = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast to ScrollView comes after all lookups, so it is the last step that can
            // fail, with ClassCastException.
            return new PrePermissionBinding((ScrollView) rootView, button, description, image,
                title);
        }
        // getResourceName gives the package:type/entry name of the failed ID, so the message
        // matches the name used in the layout.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
