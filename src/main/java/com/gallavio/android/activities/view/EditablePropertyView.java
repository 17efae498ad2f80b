/*
 * Editable row for one profile property: inflate builds a text-input layout and an icon, and the
 * setters then configure that input and icon. Every method other than inflate reads fields that
 * stay null until inflate has run.
 */
package com.gallavio.android.activities.view;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

public class EditablePropertyView implements PropertyFieldView {

    private LinearLayout layout;
    private TextInputLayout inputLayout;
    private ImageView iconView;

    /**
     * Every input type keeps NO_SUGGESTIONS. EMAIL adds the email-address variation of the text
     * class, PHONENUMBER uses the phone class, and any other property falls back to plain text.
     */
    private int inputTypeFor(ProfileProperty.Property property) {

        switch (property) {
            case EMAIL:
                return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case PHONENUMBER:
                return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_PHONE;
            default:
                return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_TEXT;
        }
    }

    @Override
    public void setHint(String hint) {
        inputLayout.setHint(hint);
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    public void setProperty(ProfileProperty property) {
        // Only the input type changes here; hint, text and icon come through their own setters.
        inputLayout.getEditText().setInputType(inputTypeFor(property.getProperty()));
    }

    @Override
    public void setFocusable(boolean focusable) {
        inputLayout.getEditText().setFocusable(focusable);
    }

    @Override
    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    @Override
    public void setText(String text) {
        inputLayout.getEditText().setText(text);
    }

    @Override
    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    @Override
    public void inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflated with attachToRoot false, so the layout is not added to parent; the parent only
        // supplies the context and layout params, and getView hands the layout to whoever places
        // it.
        layout = (LinearLayout)
                inflater.inflate(R.layout.lay_editable_property, parent, false);
        inputLayout = layout.findViewById(R.id.layout_editable_text_input);
        iconView = layout.findViewById(R.id.layout_editable_icon);
    }

    /**
     * Not declared by PropertyFieldView, so callers reach it through PropertyView.getInputLayout,
     * which checks the delegate's type.
     */
    public TextInputLayout getInputLayout() {
        return inputLayout;
    }
}
