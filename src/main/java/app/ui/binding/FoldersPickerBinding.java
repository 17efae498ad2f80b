/*
 * Inflates or binds a screen with an app bar, an add button and a fragment container. bind finds
 * the children in the order app bar, button, fragment container. The app bar child is wrapped by
 * AppBarBinding.bind, which checks the views inside it. The first ID not found, at either level,
 * raises a NullPointerException carrying its resource name, and getRoot returns the root as a
 * LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentContainerView;

import com.ethiotelecom.androidsync.R;

import views.ViewBinder;

public final class FoldersPickerBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarBinding appBar;

    @NonNull
    public final Button addButton;

    @NonNull
    public final FragmentContainerView pickerFragment;

    private FoldersPickerBinding(@NonNull LinearLayout rootView, @NonNull AppBarBinding appBar,
       @NonNull Button addButton, @NonNull FragmentContainerView pickerFragment) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.addButton = addButton;
        this.pickerFragment = pickerFragment;
    }

	@NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static FoldersPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, leaving the caller to place the returned
        // root.
        return inflate(inflater, (ViewGroup) null, false);
    }

    @NonNull
    public static FoldersPickerBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // false leaves attaching to the check below, so the parent only provides layout params;
        // with attachToParent true and a null parent, addView throws.
        View root = inflater.inflate(R.layout.act_folders_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FoldersPickerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.appbar;
            View appBarView = ViewBinder.findChildViewById(rootView, id);
            if (appBarView == null) {
                break missingId;
            }
            // This runs before the add button is looked up, so an app bar error is reported even
            // when the button is also missing.
            AppBarBinding appBar = AppBarBinding.bind(appBarView);

            id = R.id.folders_picker_add_button;
            Button addButton = (Button) ViewBinder.findChildViewById(rootView, id);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.folders_picker_fragment;
            FragmentContainerView pickerFragment = (FragmentContainerView) ViewBinder.findChildViewById(rootView, id);
            if (pickerFragment == null) {
                break missingId;
            }

            // Reached only after all three lookups succeed; the root is cast to LinearLayout here.
            return new FoldersPickerBinding((LinearLayout) rootView, appBar, addButton,
                pickerFragment);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
