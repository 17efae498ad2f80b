/*
 * Read-only profile property row: inflate builds a layout with a hint text, a value text and an
 * icon, and the setters fill them.
 */
package com.gallavio.android.activities.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.ProfileProperty;

public class UneditablePropertyView implements PropertyFieldView {

    private LinearLayout layout;
    private TextView hintView;
    private TextView valueView;
    private ImageView iconView;

    @Override
    public void setHint(String hint) {
        hintView.setText(hint);
    }

    @Override
    public View getView() {
        return layout;
    }

    /**
     * Like setFocusable below, this does nothing, since a plain text value has no input type or
     * editor focus to configure. The call is still accepted, so PropertyView can drive either kind
     * of row the same way.
     */
    @Override
    public void setProperty(ProfileProperty property) {
    }

    @Override
    public void setFocusable(boolean focusable) {
    }

    @Override
    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    @Override
    public void setText(String text) {
        valueView.setText(text);
    }

    @Override
    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    @Override
    public void inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Not attached to parent, as in the editable row. Every setter other than the two empty
        // ones needs this to have run first.
        layout = (LinearLayout)
                inflater.inflate(R.layout.lay_uneditable_property, parent, false);
        hintView = layout.findViewById(R.id.layout_uneditable_hint);
        valueView = layout.findViewById(R.id.layout_uneditable_property);
        iconView = layout.findViewById(R.id.layout_uneditable_icon);
    }
}
