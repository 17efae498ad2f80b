/*
 * Coordinates the current user profile between a ProfileCache, an optional cloud repository and
 * SAPI server calls. getProfile prefers the repository profile when cloud is enabled and stores it
 * through saveProfile; otherwise it returns the cached model, which every name, email and phone
 * getter reads. An update sends the generic name change and, when the phone arrays differ, syncs
 * the active phone as a device. Only when no errors come back does it save the new profile and
 * post ProfileUpdatedMessage. Server-side errors come back as SapiError values, while JSON and IO
 * failures become SapiException subclasses.
 */
package com.gallavio.domain.profile;

import androidx.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import org.json.JSONException;
import com.gallavio.profile.model.UserProfile;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import app.bus.MessageBus;
import app.dialog.FeatureFlags;
import app.dialog.PlatformEnvironment;
import app.dialog.PlatformLocator;
import app.localization.MessageResolver;
import app.sapi.SapiError;

import auth.AuthManager;

import data.profile.ProfileRepository;

import io.reactivex.rxjava3.core.Completable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;

import java.util.Optional;

public class ProfileHelper {
  private final Controller controller;
  private final Configuration configuration;
  private final MessageResolver errorMapper;
  private FeatureFlags session;

  private final ProfileCache cache;

  private final ProfileRepository repository;

  public ProfileHelper(Controller controller, Configuration configuration, MessageResolver errorMapper, FeatureFlags session, ProfileRepository repository, ProfileCache cache) {
    this.controller = controller;
    this.configuration = configuration;
    this.errorMapper = errorMapper;
    this.session = session;
    this.repository = repository;
    this.cache = cache;
  }

  /**
   * applyProfileUpdate throws this inside the Completable, so subscribers receive every collected
   * SapiError as the stream's error.
   */
  public static class UpdateUserProfileException extends Exception {
    public final List<SapiError> errors;

    public UpdateUserProfileException(List<SapiError> errors) {
      this.errors = errors;
    }
  }


  public ProfileData getProfile() throws SapiException {
    try {
      Optional<ProfileData> opt = loadLocalProfile();
      opt.ifPresent(this::saveProfile);
      // orElse evaluates getCurrentProfile even when a local profile exists, but the local one is
      // returned. By then saveProfile has already put it in the cache.
      return opt.orElse(getCurrentProfile());
    } catch (NotSupportedCallException e) {
      // Unsupported calls are logged with their cause; the JSON and IO failures below are
      // converted without logging.
      AppLogger.errorWithCause("ProfileHelper", () -> sapiUnsupportedMessage(), e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }
  }

  public String getFirstName() {
    return getCurrentProfile().getFirstName();
  }

  public String getLastName() {
    return getCurrentProfile().getLastName();
  }

  public String getDisplayName(Configuration config) {
    String firstName = getFirstName();
    String lastName = getLastName();
    // For example, first "Ann" and last null give "Ann " and trim to "Ann". Two nulls give " ",
    // which trims to empty and triggers the credentials fallback.
    String name = ((firstName == null) ? "" : firstName) + " " + ((lastName == null) ? "" : lastName);
    name = name.trim();
    if (name.isEmpty()) {
      // Only basic auth supplies a name, taken from the credential token; otherwise the empty
      // string is returned.
      AuthManager authManager = config.buildSyncConfig();
      if (authManager.isBasic()) {
        name = authManager.getCredentials().getToken();
      }
    }
    return name;
  }

  public String getPhoneNumber() {
    // Reading the active phone also narrows the cached profile's phones to that single phone.
    ProfileModelPhone activePhone = getCurrentProfile().getActivePhone();
    return activePhone != null ? activePhone.getPhoneNumber() : "";
  }

  public boolean isNameEmpty() {
    return StringUtil.isBlank(getCurrentProfile().getFirstName()) && StringUtil.isBlank(getCurrentProfile().getLastName());
  }

  public void saveProfile(ProfileData profile) {
    // The old cached model is compared before it is overwritten. Differing creation dates
    // therefore delete user data before the new model is stored.
    checkCreationDateChange(getCurrentProfile(), profile);

    cache.setModel(profile);

    try {
      // Any exception from the customization or configuration calls is logged at debug level and
      // swallowed, so the cache update above still stands.
      if (controller.getCustomization().isEmailRequestScreenEnabled()) {
        // A blank email marks the email request as pending, and a present email clears it.
        configuration.setEmailRequestPending(StringUtil.isBlank(profile.getEmail()));
        configuration.notifyChanged();
      }
    } catch (Exception ex) {
      AppLogger.debugWith("ProfileHelper", () -> profileModelErrorMessage(ex));
    }
  }

  public Completable updateProfileAsync(ProfileData oldProfile, ProfileData newProfile, String oldPassword) {
    // Nothing runs until subscription. Without a scheduler, the network calls then run on the
    // subscribing thread.
    return Completable.fromAction(() -> applyProfileUpdate(oldProfile, newProfile, oldPassword));
  }

  public List<SapiError> syncPhoneDevice(ProfileData profile, String password) throws SapiException {
    List<SapiError> errors = new Vector();
    ProfileModelPhone activePhone = profile.getActivePhone();
    // A phone without a device id is registered first. The returned id is stored on the phone and
    // the profile is cached, so the update below can target it.
    if (StringUtil.isBlank(activePhone.getDeviceId())) {
      String newDeviceId = addDevice(PlatformEnvironment.getVendor(), activePhone.getPhoneNumber(), password);
      if (newDeviceId != null) {
        activePhone.setDeviceId(newDeviceId);
        saveProfile(profile);
      }
    }

    // With a number present, the device number is updated; this sends nothing if registration left
    // the device id blank. With no number but a device id, the device is deleted.
    if (!StringUtil.isBlank(activePhone.getPhoneNumber())) {
      SapiError error = updateDevicePhone(activePhone.getDeviceId(), activePhone.getPhoneNumber(), password);
      if (error != null) {
        errors.add(error);
      }
    } else if (StringUtil.isNotBlank(activePhone.getDeviceId()) && StringUtil.isBlank(activePhone.getPhoneNumber())) {
      SapiError error = deleteDevice(activePhone.getDeviceId());
      if (error != null) {
        errors.add(error);
      }
    }
    return errors;
  }

  String addDevice(String manufacturer, String phoneNumber, String password) {
    // No request is made and null is returned when the manufacturer, the number or the cached user
    // id is null.
    if (manufacturer != null && phoneNumber != null && getCurrentProfile().getUserId() != null) {
      String deviceId = null;
      String countryA2 = Locale.getDefault().getCountry();
      String carrierId = getCarrierId(countryA2);
      String manufacturerId = getManufacturerId(manufacturer);
      String modelId = null;
      if (manufacturerId != null) {
        modelId = getModelId(manufacturerId);
      }

      try {
        JsonObject userData = new JsonObject();
        JsonObject dataObj = new JsonObject();
        JsonObject userObj = new JsonObject();
        JsonObject phoneObj = new JsonObject();
        phoneObj.put("phonenumber", phoneNumber);
        if (password != null) {
          phoneObj.put("password", password);
        }
        // Missing model and carrier ids fall back to fixed values. A country that is not exactly
        // two characters, such as the empty string Locale gives when none is set, becomes "US".
        phoneObj.put("modelid", modelId != null ? modelId : "3482");
        phoneObj.put("carrierid", carrierId != null ? carrierId : "10019");
        phoneObj.put("countrya2", countryA2.length() == 2 ? countryA2 : "US");
        userObj.put("phone", phoneObj);
        dataObj.put("user", userObj);
        userData.put("data", dataObj);
        Vector queryParams = new Vector();
        queryParams.add("userid=" + getCurrentProfile().getUserId());
        JsonObject result = this.createSapiHandler().query("profile/device", "add", queryParams, null, userData, "POST");
        if (result != null) {
          JsonObject user = result.getJsonObject("data").getJsonObject("user");
          JsonObject phone = user.getJsonObject("phone");
          deviceId = String.valueOf(phone.getString("deviceid"));
        }
      } catch (JSONException | IOException caught) {
        Exception e = caught;
        AppLogger.errorWith("ProfileHelper", () -> addDeviceErrorMessage(e));
      }
      return deviceId;
    } else {
      return null;
    }
  }

  private SapiError updateDevicePhone(String deviceId, String phoneNumber, String password) throws SapiException {
    try {
      // A blank device id sends nothing and reports no error.
      if (StringUtil.isBlank(deviceId)) return null;
      JsonObject userData = new JsonObject();
      JsonObject dataObj = new JsonObject();
      JsonObject userObj = new JsonObject();
      JsonObject phoneObj = new JsonObject();
      phoneObj.put("phonenumber", phoneNumber);
      if (password != null) {
        phoneObj.put("password", password);
      }
      userObj.put("phone", phoneObj);
      dataObj.put("user", userObj);
      phoneObj.putInt("modelid", 3482);
      userData.put("data", dataObj);
      AppLogger.debugWith("ProfileHelper", () -> deviceNumberMessage(deviceId, phoneNumber));
      Vector queryParams = new Vector();
      queryParams.addElement("deviceid=" + deviceId);
      JsonObject result = this.createSapiHandler().query(
          "profile/device", "update", queryParams, null, userData, "POST");
      // Only a response carrying an error member becomes a SapiError; a null or error-free
      // response counts as success.
      if (result != null && result.has("error")) {
        return this.parseError(result);
      }
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }

    return null;
  }

  /**
   * The generic update is always sent. Phone sync runs only when Arrays.deepEquals finds the
   * arrays differ, which compares elements with their equals methods.
   */
  public List<SapiError> collectUpdateErrors(ProfileData oldProfile, ProfileData newProfile, String password) throws SapiException {
    List<SapiError> errors = new Vector();
    SapiError error = this.updateGenericProfile(newProfile.getFirstName(), newProfile.getLastName(), password);
    if (error != null) {
      errors.add(error);
    }

    if (!Arrays.deepEquals(oldProfile.getPhones(), newProfile.getPhones())) {
      errors.addAll(syncPhoneDevice(newProfile, password));
    }

    return errors;
  }

  /**
   * Null arguments are left out of the body, so only the given fields are sent, and the password
   * travels as oldpassword.
   */
  public SapiError updateGenericProfile(String firstName, String lastName, String password) throws SapiException {
    try {
      JsonObject userData = new JsonObject();
      JsonObject dataObj = new JsonObject();
      JsonObject userObj = new JsonObject();
      JsonObject genericObj = new JsonObject();
      if (firstName != null) {
        genericObj.put("firstname", firstName);
      }

      if (lastName != null) {
        genericObj.put("lastname", lastName);
      }

      if (password != null) {
        genericObj.put("oldpassword", password);
      }

      userObj.put("generic", genericObj);
      dataObj.put("user", userObj);
      userData.put("data", dataObj);
      JsonObject result = this.createSapiHandler().query("profile/generic", "update", null, null, userData, "POST");
      if (result != null && result.has("error")) {
        return this.parseError(result);
      }
    } catch (NotSupportedCallException e) {
      AppLogger.errorWithCause("ProfileHelper", () -> sapiUnsupportedCallMessage(), e);
      throw new SapiException.CallNotSupported();
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      AppLogger.errorWithCause("ProfileHelper", () -> profileUpdateIoMessage(), e);
      throw new SapiException.NoConnection();
    }

    return null;
  }

  SapiError deleteDevice(String deviceId) throws SapiException {
    try {
      AppLogger.debugWith("ProfileHelper", () -> deleteDeviceMessage(deviceId));
      // A null or empty id throws SapiException.Unknown before any request is made; the debug log
      // above still runs first.
      if (deviceId != null && !deviceId.isEmpty()) {
        Vector queryParams = new Vector();
        queryParams.addElement("deviceid=" + deviceId);
        JsonObject result = this.createSapiHandler().query(
            "profile/device", "delete", queryParams, null, null, "POST");
        if (result != null && result.has("error")) {
          return this.parseError(result);
        }
      } else {
        throw new SapiException.Unknown();
      }
    } catch (JSONException e) {
      throw new SapiException.Unknown();
    } catch (IOException e) {
      throw new SapiException.NoConnection();
    }

    return null;
  }

  public String getEmail() {
    return getCurrentProfile().getEmail();
  }

  public String getUserId() {
    return getCurrentProfile().getUserId();
  }

  // Looks up the manufacturer id by name, falling back to the "android" entry when there is no exact match.
  String getManufacturerId(String name) {
    if (name == null) {
      return null;
    } else {
      String fallbackId = null;
      String selectedId = null;
      try {
        JsonObject result = this.createSapiHandler().query("system/manufacturer", "get", null, null, null, "GET");
        if (result == null) {
          return null;
        }

        JsonArray manufacturers = result.getJsonObject("data").getJsonArray("manufacturers");

        // An exact match breaks out at once, and otherwise an "android" entry is remembered as the
        // fallback. For example, [android=1, foo=7] with name "FOO" returns "7", and with name
        // "bar" returns "1".
        for(int i = 0; i < manufacturers.length(); ++i) {
          if (manufacturers.getJsonObject(i).getString("name").equalsIgnoreCase(name)) {
            selectedId = String.valueOf(manufacturers.getJsonObject(i).getInt("id"));
            break;
          }

          if (manufacturers.getJsonObject(i).getString("name").equalsIgnoreCase("android")) {
            fallbackId = String.valueOf(manufacturers.getJsonObject(i).getInt("id"));
          }
        }
      } catch (IOException | JSONException e) {
        // After a failure midway through the loop, whatever ids were already found still decide
        // the result.
        AppLogger.errorWithCause("ProfileHelper", () -> manufacturerErrorMessage(), e);
      }

      return selectedId == null && fallbackId != null ? fallbackId : selectedId;
    }
  }

  @Deprecated
  public String getModelId(String manufacturerId) {
    return "3482";
  }

  @Deprecated
  public String getCarrierId(String countryA2) {
    return "10019";
  }

  private Optional<ProfileData> loadLocalProfile() throws IOException, JSONException {
    if (!session.isCloudEnabled()) {
      return Optional.empty();
    }
    // blockingGet holds the calling thread until the repository answers; a null profile counts as
    // no local profile.
    UserProfile profile = repository.getUserProfile().blockingGet();
    if (profile == null) {
      return Optional.empty();
    }

    return Optional.of(ProfileMapper.convert(profile));
  }

  private void invalidateSession() {
    PlatformLocator.getViewController(this.controller).deleteUserData();
  }

  private void checkCreationDateChange(ProfileData previous, ProfileData incoming) {
    // User data is cleared only when both dates are non-null and differ, so a missing date on
    // either side never clears it.
    if (previous.getCreationDate() != null && incoming.getCreationDate() != null
        && !previous.getCreationDate().equals(incoming.getCreationDate())) {
      this.invalidateSession();
    }

  }

  private void applyProfileUpdate(ProfileData oldProfile, ProfileData newProfile, String password) throws Throwable {
    List<SapiError> errors = this.collectUpdateErrors(oldProfile, newProfile, password);
    // On errors nothing is cached or announced. The exception fails the Completable from
    // updateProfileAsync.
    if (errors != null && !errors.isEmpty()) {
      throw new UpdateUserProfileException(errors);
    } else {
      this.saveProfile(newProfile);
      MessageBus.getInstance().post(new AccountSettingsScreenController.ProfileUpdatedMessage());
    }
  }

  @NonNull
  protected SapiHandler createSapiHandler() {
    // A new handler is built for every request from the configuration's current sync settings.
    return new SapiHandler(this.configuration, this.configuration.buildSyncConfig());
  }

  public ProfileData getCurrentProfile() {
    return this.cache.getModel();
  }

  SapiError parseError(JsonObject json) throws JSONException {
    // An error member is required, or a JSONException is thrown. Its code is mapped to a message
    // in the updateprofile context through the errorMapper.
    if (!json.has("error")) {
      throw new JSONException("object does not contains error");
    } else {
      String code;
      String message;
      JsonObject error = json.getJsonObject("error");
      code = error.getString("code");
      message = this.errorMapper.getErrorMessage(code, "updateprofile");
      return new SapiError(code, message);
    }
  }


  private static String profileModelErrorMessage(Exception ex) {
    return "Error while setting profile model: " + ex.getMessage();
  }

  private static String addDeviceErrorMessage(Exception e) {
    return "Unable to add device " + e;
  }

  private static String deleteDeviceMessage(String deviceId) {
    return "deleting deviceId: " + deviceId;
  }

  private static String manufacturerErrorMessage() {
    return "Error getting manufactor id";
  }

  private static String sapiUnsupportedMessage() {
    return  "Server doesn't support the SAPI call";
  }

  private static String sapiUnsupportedCallMessage() {
    return "Server doesn't support the SAPI call";
  }

  private static String profileUpdateIoMessage() {
    return  "ioexception updating profile";
  }

  private static String deviceNumberMessage(String deviceId, String phoneNumber) {
    return "deviceId: " + deviceId + " number: " + phoneNumber;
  }

}
