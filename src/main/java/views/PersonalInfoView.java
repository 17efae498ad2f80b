package views;

import com.gallavio.client.controller.ProfileProperty;

import app.display.BaseScreen;

/**
 * The profile form that EditPersonalInfoController reads and marks: one field per profile
 * property.
 */
public interface PersonalInfoView {

    /** The text the user typed for the property, or null when the form shows no field for it. */
    String getUserProvidedValueFor(ProfileProperty.Property property);

    BaseScreen getScreen();

    /** Rebuilds the fields from the controller's property states. */
    void reloadFields();

    void removeFocusFromViews();

    void showPropertyValidationResult(ProfileProperty.Property property, boolean valid, String errorMessage);
}
