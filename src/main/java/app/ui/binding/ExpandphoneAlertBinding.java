/*
 * Binds an inflated alert layout that holds a checkbox plus a clear button, icon and text. bind
 * looks up the four children by ID in the order checkbox, button, icon, text. The first child
 * returned as null ends the search with a NullPointerException naming its ID. On success the
 * holder keeps the root as a LinearLayout for getRoot.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class ExpandphoneAlertBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final Button clearButton;

    @NonNull
    public final ImageView clearIcon;

    @NonNull
    public final TextView clearText;

    private ExpandphoneAlertBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
       @NonNull Button clearButton, @NonNull ImageView clearIcon, @NonNull TextView clearText) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.clearButton = clearButton;
        this.clearIcon = clearIcon;
        this.clearText = clearText;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ExpandphoneAlertBinding bind(@NonNull View rootView) {
        int id;
        // If both the checkbox and the button are missing, only the checkbox ID is reported,
        // because the block breaks at the first null.
        missingId: {
            id = R.id.expandphone_alert_checkbox;
            CheckBox checkBox = (CheckBox) ViewBinder.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.expandphone_clear_button;
            Button clearButton = (Button) ViewBinder.findChildViewById(rootView, id);
            if (clearButton == null) {
                break missingId;
            }

            id = R.id.expandphone_clear_img;
            ImageView clearIcon = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (clearIcon == null) {
                break missingId;
            }

            id = R.id.expandphone_clear_txt;
            TextView clearText = (TextView) ViewBinder.findChildViewById(rootView, id);
            if (clearText == null) {
                break missingId;
            }

            // The cast to LinearLayout comes after all lookups, so a root of another type passes
            // every check and then fails here with ClassCastException.
            return new ExpandphoneAlertBinding((LinearLayout) rootView, checkBox, clearButton,
                clearIcon, clearText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
