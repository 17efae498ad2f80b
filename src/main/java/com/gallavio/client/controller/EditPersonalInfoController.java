/*
 * Drives the profile edit screen. It builds a cached map of editable and read-only properties,
 * checks the values typed into the view and asks for a password when a sensitive field changed
 * under auth type 0. It then submits the update asynchronously. validateAndSave runs a connection
 * check, validateInputs, an optional password dialog, then saveThenRun, which calls submitProfile.
 * submitProfile starts the update on the io scheduler and reports failures on the main thread
 * through handleSaveError and showErrors. Two specific error codes reset the profile session and
 * drop the cached states so the view reloads.
 */
package com.gallavio.client.controller;

import app.account.SubscriptionHandler;
import app.dialog.DialogHelper;
import app.dialog.DialogHelper.InputCallback;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.sapi.SapiError;

import com.gallavio.client.controller.ProfileProperty.Property;
import com.gallavio.client.controller.ProfileProperty.State;
import com.gallavio.dal.profile.ProfileFieldsProvider;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.JsonProfileUtil;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import views.PersonalInfoView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class EditPersonalInfoController {

    private static final String TAG_LOG = "EditPersonalInfoController";

    private final PersonalInfoView view;
    private final ProfileHelper profileHelper;
    private final ProfileFieldsProvider profileEditPolicy;

    /**
     * When true, isNameValid demands a non-blank first or last name even if the stored profile has
     * neither.
     */
    private boolean bypassNameCheck;

    /**
     * Built lazily by getPropertyStates; showErrors sets it back to null to force a rebuild.
     */
    SortedMap<Property, ProfileProperty.State> propertyStates;

    public EditPersonalInfoController(PersonalInfoView view, ProfileHelper profileHelper,
                                      ProfileFieldsProvider profileEditPolicy) {
        this.bypassNameCheck = false;

        this.view = view;
        this.profileHelper = profileHelper;
        this.profileEditPolicy = profileEditPolicy;
    }

    /**
     * A fresh TreeMap on every call, so iteration follows the declaration order of Property and
     * callers may change the map freely.
     */
    private static SortedMap<Property, State> createDefaultStates() {
        SortedMap<Property, ProfileProperty.State> properties = new TreeMap<Property, ProfileProperty.State>();
        for (Property property : EnumSet.allOf(Property.class)) {
            properties.put(property, property.getDefaultState());
        }
        return properties;
    }

    /**
     * Uses the value of the first login field, falling back to USERID when there are none. Because
     * getLoginFields2 appends EMAIL unless it is locked, a server that reports no login fields
     * yields the email value.
     */
    private String getUserIdentifier() {
        List<? extends ProfileProperty.Property> props = getLoginFields2();
        if (props.isEmpty()) {
            return profileHelper.getCurrentProfile().getProperty(Property.USERID);
        }

        Property firstProp = props.get(0);
        return profileHelper.getCurrentProfile().getProperty(firstProp);
    }

    private boolean isNameValid() {
        ProfileData currentProfile = profileHelper.getCurrentProfile();

        String currentFirstName = currentProfile.getFirstName();
        String currentLastName = currentProfile.getLastName();

        // Example: a profile with first name "Ann" and a view with both names blank fails; a
        // profile with both names blank passes, unless bypassNameCheck is set.
        if(!bypassNameCheck && StringUtil.isBlank(currentFirstName) &&
                StringUtil.isBlank(currentLastName)
        ) {
            // if no names are currently set, names are handled as not mandatory
            return true;
        }

        String newFirstName = view.getUserProvidedValueFor(Property.FIRSTNAME);
        String newLastName = view.getUserProvidedValueFor(Property.LASTNAME);

        return !StringUtil.isBlank(newFirstName) || !StringUtil.isBlank(newLastName);
    }

    /**
     * Validates the input and, if a password is required, prompts the user for it.
     * Then it saves the data and calls the passed callback.
     */
    public void save(final Runnable onSuccess) {
        validateAndSave(null, onSuccess);
    }

    /**
     * Validates the input and, if a password is required, prompts the user for it.
     * Then it saves the data and calls the passed callback.
     */
    public void validateAndSave(final String customErrorMessage, final Runnable onSuccess) {
        ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
        final MessageResolver strings = Controller.getInstance().getStorage();

        if (!navigator.isScreenVisible(view.getScreen(), strings.getString("no_connection_toast"))) {
            return;
        }

        if (!validateInputs()) {
            return;
        }

        // The password is null when no dialog is shown, so submitProfile receives null in that
        // case.
        InputCallback inputCallback = password -> saveThenRun(customErrorMessage, onSuccess, password);

        if (requiresPasswordValidation()) {
            DialogHelper.getInstance().showCheckboxDialog(
                    view.getScreen()
                    , strings.getString("edit_profile_validate_password_title")
                    , null
                    , true
                    , strings.getString("edit_profile_validate_password_button_ok")
                    , inputCallback
                    , null
                    , null
            );
        } else {
            inputCallback.onInput(null);
        }
    }

    /**
     * onSuccess runs as soon as the update has been started, not after the server accepts it; a
     * failure shows up later through handleSaveError.
     */
    private void saveThenRun(String customErrorMessage, Runnable onSuccess, String password) {
        submitProfile(customErrorMessage, password);

        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /**
     * Uses the error list carried by an UpdateUserProfileException and builds a single generic
     * PRO-1000 error for any other throwable. If that list is empty, showErrors shows nothing.
     */
    private void handleSaveError(String customErrorMessage, Throwable throwable) throws Throwable {
        Logger.errorWithCause(TAG_LOG, EditPersonalInfoController::unexpectedErrorMessage, throwable);
        List<SapiError> errors = new ArrayList<SapiError>();

        if(throwable instanceof ProfileHelper.UpdateUserProfileException) {

            ProfileHelper.UpdateUserProfileException cause =
                    (ProfileHelper.UpdateUserProfileException) throwable;
            errors = cause.errors;
        } else {
            MessageResolver strings = Controller.getInstance().getStorage();
            errors.add(new SapiError(
                    "PRO-1000",
                    strings.getErrorMessage("PRO-1000", "updateprofile")
            ));
        }

        showErrors(errors, customErrorMessage);
    }

    private static String unexpectedErrorMessage() {
        return "unexpected exception updating user profile";
    }

    protected ServerCapsHandler createProfileUpdater() {
        SubscriptionHandler handler = new SubscriptionHandler(Controller.getInstance().getConfiguration());
        ServerCapsHandler updater = new ServerCapsHandler(Controller.getInstance(), handler);
        return updater;
    }


    /**
     * A password is requested only for auth type 0 and only when a sensitive property still
     * present in the state map has changed.
     */
    private boolean requiresPasswordValidation() {
        if(Controller.getInstance().getConfiguration().getAuthType() == 0) {
            return hasSensitiveChange();
        }
        return false;
    }

    /**
     * A null view value counts as unchanged, and a null current value is compared as an empty
     * string. Example: current null with new "" is unchanged, while current null with new "x" is
     * changed.
     */
    private boolean isChanged(ProfileProperty.Property key) {
        String newValue = view.getUserProvidedValueFor(key);

        ProfileProperty currentProperty = buildProperty(key);
        String currentValue = currentProperty.getValue();
        return newValue != null && !newValue.equals(currentValue == null ? "" : currentValue);
    }

    private void resetProfileSession() {

        ServerCapsHandler updater = createProfileUpdater();
        updater.startCheck(false, false);
    }

    /**
     * Only keys still in the state map are checked, so USERID or EMAIL removed there never trigger
     * the password prompt.
     */
    private boolean hasSensitiveChange() {
        for (ProfileProperty.Property key : getPropertyStates().keySet()) {
            if (key.isSensitive() && isChanged(key)) {
                return true;
            }
        }
        return  false;
    }


    /**
     * Returns null for any key outside the five handled cases. Login fields get UNEDITABLE and
     * other keys their default state.
     */
    public ProfileProperty buildProperty(ProfileProperty.Property key) {
        String description;
        String currentValue;

        switch (key) {
            case USERID:
                description = Controller.getInstance().getStorage().getString("account_lbl_username");
                currentValue = getUserIdentifier();
                break;

            case FIRSTNAME:
                description = Controller.getInstance().getStorage().getString("account_lbl_firstname");
                currentValue = profileHelper.getFirstName();
                break;

            case LASTNAME:
                description = Controller.getInstance().getStorage().getString("account_lbl_lastname");
                currentValue = profileHelper.getLastName();
                break;

            case EMAIL:
                description = Controller.getInstance().getStorage().getString("account_lbl_email");
                currentValue = profileHelper.getEmail();
                break;


            case PHONENUMBER:
                description = Controller.getInstance().getStorage().getString("account_lbl_phone");
                currentValue = profileHelper.getPhoneNumber();
                break;

            default:
                return null;
        }

        return new ProfileProperty(key, currentValue, description,
                getLoginFields2().contains(key) ? ProfileProperty.State.UNEDITABLE : key.getDefaultState());
    }

    public void setBypassNameCheck(boolean value) {
        bypassNameCheck = value;
    }

    /**
     * Caches the propertyStates, creating them if necessary.
     *
     * @return the propertyStates to populate the view
     */
    public SortedMap<Property, ProfileProperty.State> getPropertyStates() {

        // Built once, then reused until showErrors clears it.
        if (propertyStates == null) {

            propertyStates = createDefaultStates();

            // The properties handled as Login fields
            // must be readonly.
            List<? extends ProfileProperty.Property> props = getLoginFields2();

            for (ProfileProperty.Property prop : props) {

                // The default map holds every Property, so this check passes for each login field
                // and every one of them becomes UNEDITABLE.
                SortedMap<Property, State> entryList = createDefaultStates();

                if (entryList.containsKey(prop)) {
                    propertyStates.put(prop, ProfileProperty.State.UNEDITABLE);
                }
            }

            if (Controller.getInstance().getConfiguration().getAuthType() == 1) {
                // the user id is not shown with this auth type
                propertyStates.remove(Property.USERID);
            }

            // remove email when it is locked
            if (isEmailLocked()) {
                propertyStates.remove(Property.EMAIL);
            }

        }

        return propertyStates;
    }

    /**
     * Returns an empty list when there is no system information. Keys that JsonProfileUtil cannot
     * map are skipped, and an exception while reading stops the loop but keeps the fields
     * collected so far. Example: one server key mapped to USERID with email not locked gives
     * [USERID, EMAIL].
     */
    protected List<? extends ProfileProperty.Property> getLoginFields2() {
        List<Property> loginFields = new ArrayList<Property>();

        SystemInformation systemInformation = Controller.getInstance().getSystemInformation();
        if (systemInformation == null) {
            return loginFields;
        }

        try {
            for(String key : systemInformation.getLoginInfo().getLoginFields()) {
                Property property = JsonProfileUtil.getPropertyForKey(key);
                if(property != null){
                    loginFields.add(property);
                }
            }
        } catch (Exception ignored) {
        }

        // treat email as a login field
        if(!loginFields.contains(Property.EMAIL) && !isEmailLocked()) {
            loginFields.add(Property.EMAIL);
        }

        return loginFields;
    }

    /**
     * Compares every property in the state map, sensitive or not, using the same rule as
     * isChanged.
     */
    public boolean hasChanges() {
        for (Property property : getPropertyStates().keySet()) {
            if (isChanged(property)) {
                return true;
            }
        }
        return  false;
    }

    /**
     * True for the NOT_SUPPORTED and EDITABLE states, false for any other.
     */
    public boolean isEmailLocked () {
        switch (profileEditPolicy.getEditableState()) {
            case NOT_SUPPORTED:
                return true;
            case EDITABLE:
                return true;
        }

        return false;
    }

    /**
     * Only one message is shown: the custom one when it is not blank, otherwise the message of the
     * first error. An empty list returns before any session reset.
     */
    public void showErrors(List<SapiError> errors, String customErrorMessage) {
        if (errors.isEmpty()) {
            return;
        }


        String errorMessage = errors.get(0).getMessage();
        if (StringUtil.isBlank(customErrorMessage)) {
            customErrorMessage = errorMessage;
        }
        Controller.getInstance().getConnectionProvider().showError(view.getScreen(), customErrorMessage);


        Vector<String> errorCodes = new Vector<String>();
        for (SapiError error : errors) {
            errorCodes.add(error.getCode());
        }


        // Either of these two codes restarts the profile check through startCheck(false, false)
        // before the cached states are dropped and the view is reloaded.
        if (errorCodes.contains("PRO-1142") ||
                errorCodes.contains("PRO-1134")
                ) 
        {

            resetProfileSession();

            // drop the cached states and then reload the view
            propertyStates = null;
            view.reloadFields();
        }
    }

    /**
     * Copies each non-null view value for the properties in the state map onto the new profile,
     * leaving other fields as they were. Success is ignored and failures go to handleSaveError;
     * focus is removed right away, without waiting for the result.
     */
    protected void submitProfile(String customErrorMessage, String password) {
        ProfileHelper profileHelper = this.profileHelper;

        ProfileData originalProfile = profileHelper.getCurrentProfile();
        ProfileData newProfile = profileHelper.getCurrentProfile();

        for (Property key : getPropertyStates().keySet()) {

            String newValue = view.getUserProvidedValueFor(key);
            if (newValue != null) {
                newProfile.setProperty(key, newValue);
            }
        }

        profileHelper
                .updateProfileAsync(originalProfile, newProfile, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxUtils.EMPTY_ACTION, throwable -> handleSaveError(customErrorMessage, throwable))
        ;

        view.removeFocusFromViews();
    }


    /**
     * Returns an error message or null. Email must be non-blank and well formed, a blank phone
     * number is accepted, and every other key always passes.
     */
    protected String validateValue(Property key, String newValue) {
        MessageResolver strings = Controller.getInstance().getStorage();
        switch (key) {

            case EMAIL:
                if (StringUtil.isBlank(newValue)) {
                    return strings.getString("common_empty_email_address");
                } else if (!StringUtil.isEmail(newValue)) {
                    return strings.getString("common_invalid_email_address");
                }

                break;

            case PHONENUMBER:
                if (StringUtil.isBlank(newValue)) {
                    return null;
                } else if (!StringUtil.isPhoneNumber(newValue)) {
                    return strings.getString("common_invalid_phone_number");
                }

                break;

        }

        return null;
    }

    /**
     * UNEDITABLE properties are skipped. Every other field gets a validation result even after an
     * earlier error, so the user sees all problems at once. The name rule is applied last and
     * fails the whole check on its own.
     */
    protected boolean validateInputs() {
        boolean anyError = false;

        for (Property key : getPropertyStates().keySet()) {

            if(getPropertyStates().get(key).equals(ProfileProperty.State.UNEDITABLE)) {
                continue;
            }

            String newValue = view.getUserProvidedValueFor(key);
            String errorMessage = validateValue(key, newValue);
            if (StringUtil.isNotBlank(errorMessage)) {
                view.showPropertyValidationResult(key, false, errorMessage);
                anyError = true;
            } else {
                view.showPropertyValidationResult(key, true, null);
            }

        }

        boolean validName = isNameValid();
        if (!validName) {
            view.showPropertyValidationResult(Property.LASTNAME
                    , false, Controller.getInstance().getStorage().getString("first_last_name_error_message"));

            // mark the first name as invalid too, with a non-empty message
            view.showPropertyValidationResult(Property.FIRSTNAME, false, " ");
        }

        return !anyError && validName;
    }
}
