/*
 * Builds the profile form as one PropertyView row per property key that EditPersonalInfoController
 * reports, and serves as that controller's PersonalInfoView. The controller is made in
 * onCreateView and the rows are built in onViewCreated. Through this view, the controller can have
 * the rows rebuilt, read back what the user typed, clear focus, or show a validation error on a
 * row. Rows are found by property key in an EnumMap, which holds only the rows of the last
 * rebuild.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.view.PropertyView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.ProfileProperty;
import com.google.android.material.textfield.TextInputLayout;

import java.util.EnumMap;
import java.util.Map;

import app.display.BaseScreen;
import app.factory.ServiceProvider;
import views.PersonalInfoView;

/**
 * The profile form: one row per property that EditPersonalInfoController lists, editable or
 * read-only as its state says. Subclasses may inflate their own layout; the rows go into its
 * personal_info_fields container.
 */
public class BasicPersonalInfoFragment extends Fragment implements PersonalInfoView {

    protected EditPersonalInfoController controller;
    /**
     * Filled by reloadFields; for a key with no row here, the read method returns null and the
     * error method does nothing.
     */
    private final Map<ProfileProperty.Property, PropertyView> propertyViews =
            new EnumMap<>(ProfileProperty.Property.class);
    private ViewGroup fieldsContainer;

    public EditPersonalInfoController getController() {
        return controller;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frabasicpersonalinfo, container, false);
        // The controller exists only from here on, so getController returns null before the view
        // is created.
        controller = new EditPersonalInfoController(this,
                ServiceProvider.createProfileHelper(view.getContext().getApplicationContext()),
                Controller.getInstance().getProfileInfo());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fieldsContainer = view.findViewById(R.id.personal_info_fields);
        reloadFields();
    }

    @Override
    public void reloadFields() {
        // Both the container and the map are emptied first, so reloading does not add a second set
        // of rows.
        fieldsContainer.removeAllViews();
        propertyViews.clear();
        for (ProfileProperty.Property key : controller.getPropertyStates().keySet()) {
            ProfileProperty property = controller.buildProperty(key);
            PropertyView propertyView = new PropertyView(property, fieldsContainer);
            propertyView.setProperty(property);
            propertyView.setHint(property.getLabel());
            propertyView.setText(property.getValue());
            propertyView.setIcon(key.getIcon());
            fieldsContainer.addView(propertyView.getView());
            propertyViews.put(key, propertyView);
        }
    }

    @Override
    public String getUserProvidedValueFor(ProfileProperty.Property property) {
        PropertyView propertyView = propertyViews.get(property);
        // A row without an input layout has no text to read and is treated like a missing row:
        // both give null.
        if (propertyView == null || propertyView.getInputLayout() == null) {
            return null;
        }
        EditText editText = propertyView.getInputLayout().getEditText();
        return editText.getText().toString();
    }

    @Override
    public BaseScreen getScreen() {
        // The host activity must be a BaseScreen, or this cast fails.
        return (BaseScreen) getActivity();
    }

    @Override
    public void removeFocusFromViews() {
        for (PropertyView propertyView : propertyViews.values()) {
            propertyView.getView().clearFocus();
        }
    }

    @Override
    public void showPropertyValidationResult(ProfileProperty.Property property, boolean valid, String errorMessage) {
        PropertyView propertyView = propertyViews.get(property);
        if (propertyView != null && propertyView.getInputLayout() != null) {
            TextInputLayout inputLayout = propertyView.getInputLayout();
            // A null error clears any message left from an earlier failed check.
            inputLayout.setError(valid ? null : errorMessage);
        }
    }
}
