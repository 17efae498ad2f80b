/*
 * Binds the fragment_permissions root, a LinearLayout, and keeps its single id-bearing view, the
 * settings button, found once in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ethiotelecom.androidsync.R;

/**
 * View binding of layout fragment_permissions: its root and the views with an id.
 */
public final class FragmentPermissionsBinding {

    private final android.widget.LinearLayout rootView;

    public final android.widget.Button settingsButton;

    private FragmentPermissionsBinding(android.widget.LinearLayout rootView) {
        this.rootView = rootView;
        this.settingsButton = rootView.findViewById(R.id.settingsButton);
    }

    public android.widget.LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentPermissionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_permissions, parent, false);
        if (attachToParent) {
            // Only reached with attachToParent true; parent must then be non-null, while the
            // inflate call above accepts a null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPermissionsBinding bind(View rootView) {
        // The cast requires the view passed in to be a LinearLayout.
        return new FragmentPermissionsBinding((android.widget.LinearLayout) rootView);
    }
}
