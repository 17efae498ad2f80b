/*
 * Wraps one profile property row. The constructor picks the editable or read-only
 * PropertyFieldView from the property's editable flag and inflates it into the container without
 * attaching it, and the public setters forward to that delegate.
 */
package com.gallavio.android.activities.view;

import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

public class PropertyView {

    private PropertyFieldView delegate;
    private View view;

    /**
     * Only the delegate is built here; input type, hint, text and icon are applied later through
     * the setters.
     */
    public PropertyView(ProfileProperty property, ViewGroup propertyContainer) {

        createDelegate(property.isEditable(), propertyContainer);
    }

    private void createDelegate(boolean editable, ViewGroup propertyContainer) {

        if (editable) {
            delegate = new EditablePropertyView();
        } else {
            delegate = new UneditablePropertyView();
        }
        delegate.inflate(propertyContainer);
        view = delegate.getView();
    }

    public View getView() {
        return view;
    }

    public void setFocusable(boolean focusable) {
        delegate.setFocusable(focusable);
    }

    public void setHint(String hint) {
        delegate.setHint(hint);
    }

    /**
     * NO_ICON and FIRST_LAST_NAME share one resource, but NO_ICON then hides it with INVISIBLE,
     * which keeps its space in the layout. An icon value with no case keeps the current resource
     * and is made visible.
     */
    public void setIcon(ProfileProperty.PropertyIcon propertyIcon) {

        switch (propertyIcon) {
            case EMAIL:
                delegate.setIconResource(2131232616);
                break;
            case PHONE:
                delegate.setIconResource(2131232618);
                break;
            case NO_ICON:
            case FIRST_LAST_NAME:
                delegate.setIconResource(2131232617);
                break;
            default:
                break;
        }

        delegate.setIconVisibility(propertyIcon == ProfileProperty.PropertyIcon.NO_ICON ?
                View.INVISIBLE : View.VISIBLE);
    }

    public void setProperty(ProfileProperty profileProperty) {
        delegate.setProperty(profileProperty);
    }

    public void setText(String text) {
        delegate.setText(text);
    }

    /**
     * Returns null for read-only rows, since only the editable delegate has an input layout.
     */
    public TextInputLayout getInputLayout() {
        return ((delegate instanceof EditablePropertyView) ?
                ((EditablePropertyView) delegate).getInputLayout() : null);
    }
}
