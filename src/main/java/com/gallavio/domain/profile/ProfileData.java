/*
 * Holds a user profile and converts it to and from a nested data.user JSON layout. Names, user id
 * and email live in a map keyed by ProfileProperty.Property. The creation date, the email list and
 * the phone array are kept in separate fields. fromJson reads scalar fields and emails from the
 * generic node and phones from the user node, and toJson writes the same layout back. The phone
 * number is not kept in the map: reading or writing PHONENUMBER goes through getActivePhone, which
 * selects a phone and replaces the phone array with just that phone.
 */
package com.gallavio.domain.profile;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.json.JsonParserImpl;
import org.json.JSONException;
import com.gallavio.profile.model.Email;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import json.JsonArray;
import json.JsonObject;

public class ProfileData {
  private List<Email> emails;
  private String creationDate;
  private ProfileModelPhone[] phones;
  /**
   * Keys absent from the map read as null; PHONENUMBER is never stored here because getProperty
   * and setProperty route it to the active phone.
   */
  HashMap<ProfileProperty.Property, String> properties = new HashMap();

  /**
   * Returns null for an empty list instead of throwing; callers pass only a freshly built,
   * non-null list.
   */
  private static String firstEmailAddress(List<Email> emails) {
    if (!emails.isEmpty()) {
      return emails.get(0).getAddress();
    }
    return null;
  }

  public static ProfileData fromJson(JsonObject data) throws JSONException {
    JsonObject userNode = data.getJsonObject("data").getJsonObject("user");
    JsonObject genericNode = userNode.getJsonObject("generic");
    ProfileData profile = new ProfileData();
    if (genericNode.has("userid")) {
      profile.setProperty(ProfileProperty.Property.USERID, genericNode.getString("userid"));
    }

    if (genericNode.has("firstname")) {
      profile.setProperty(ProfileProperty.Property.FIRSTNAME, genericNode.getString("firstname"));
    }

    if (genericNode.has("lastname")) {
      profile.setProperty(ProfileProperty.Property.LASTNAME, genericNode.getString("lastname"));
    }

    if (genericNode.has("useremail")) {
      profile.setProperty(ProfileProperty.Property.EMAIL, genericNode.getString("useremail"));
    }

    if (genericNode.has("creationdate")) {
      // The creation date bypasses the property map and is stored in its own field, which
      // ProfileHelper compares when a new profile is saved.
      profile.creationDate = genericNode.getString("creationdate");
    }

    // Phones are read from the user node, not from the generic node that holds the other fields.
    if (userNode.has("phones")) {
      JsonArray phones = userNode.getJsonArray("phones");
      profile.setPhones(parsePhones(phones));
    }


    if (genericNode.has("emails")) {
      List<Email> emailList = new ArrayList();
      JsonArray emailJsonArray = genericNode.getJsonArray("emails");

      for (int i = 0; i < emailJsonArray.length(); ++i) {
        // Each element is turned back into a JSON string and bound to Email through
        // JsonParserImpl.
        emailList.add(JsonParserImpl.create().fromJson(emailJsonArray.getJsonObject(i).toString(), Email.class));
      }
      // Because this runs after useremail is read, the first entry of emails overwrites the EMAIL
      // property. For example, useremail "a" and emails [{address "b"}] leave EMAIL as "b".
      String address = firstEmailAddress(emailList);
      if (address != null) {
        profile.setProperty(ProfileProperty.Property.EMAIL, address);
      }

      // The list is stored even when empty, so after parsing an empty array getEmails returns an
      // empty list rather than null.
      profile.setEmails(emailList);
    }

    return profile;
  }

  private static ProfileModelPhone[] parsePhones(JsonArray phones) throws JSONException {
    ProfileModelPhone[] result = new ProfileModelPhone[phones.length()];

    for (int j = 0; j < phones.length(); ++j) {
      // The result array has the same length as the JSON array, and each element is cast to
      // JsonObject, so a non-object element throws ClassCastException.
      JsonObject o = (JsonObject) phones.get(j);
      result[j] = ProfileModelPhone.fromJson(o);
    }

    return result;
  }

  private static boolean isPhoneActive(ProfileModelPhone phone) throws Throwable {
    // Only an active value equal to "true", ignoring case, counts as active. The method declares
    // Throwable so it fits RxJava's lambda interfaces.
    return phone.getActive().equalsIgnoreCase("true");
  }

  private ProfileModelPhone createDefaultPhone() {
    return ProfileModelPhone.fromModelAndActive("3482", "true");
  }

  private void activatePhone(ProfileModelPhone phone) throws Throwable {
    // Drops every other phone by storing a one-element array.
    this.setPhones(new ProfileModelPhone[]{phone});
  }

  /**
   * Null properties and a null or empty email list are left out. A non-null phone array is written
   * even when it is empty. EMAIL is written as useremail.
   */
  public static JsonObject toJson(ProfileData profile) throws JSONException {
    JsonObject jsonProfileObj = new JsonObject();
    JsonObject dataObj = new JsonObject();
    JsonObject userObj = new JsonObject();
    JsonObject genericObj = new JsonObject();
    String userId = profile.getProperty(ProfileProperty.Property.USERID);
    if (userId != null) {
      genericObj.put("userid", userId);
    }

    String firstname = profile.getProperty(ProfileProperty.Property.FIRSTNAME);
    if (firstname != null) {
      genericObj.put("firstname", firstname);
    }

    String lastname = profile.getProperty(ProfileProperty.Property.LASTNAME);
    if (lastname != null) {
      genericObj.put("lastname", lastname);
    }

    String email = profile.getProperty(ProfileProperty.Property.EMAIL);
    if (email != null) {
      genericObj.put("useremail", email);
    }

    String creationDate = profile.creationDate;
    if (creationDate != null) {
      genericObj.put("creationdate", creationDate);
    }

    if (profile.getEmails() != null && !profile.getEmails().isEmpty()) {
      JsonArray emailsJsonArray = new JsonArray();

      for (Email emailItem : profile.getEmails()) {
        String emailJson = JsonParserImpl.create().toJson(emailItem);
        emailsJsonArray.put(new JsonObject(emailJson));
      }

      genericObj.put("emails", emailsJsonArray);
    }

    if (profile.getPhones() != null) {
      JsonArray phonesJsonArray = new JsonArray();
      ProfileModelPhone[] phoneArray = profile.getPhones();

      for (ProfileModelPhone phone : phoneArray) {
        phonesJsonArray.put(ProfileModelPhone.toJson(phone));
      }

      userObj.put("phones", phonesJsonArray);
    }

    userObj.put("generic", genericObj);
    dataObj.put("user", userObj);
    jsonProfileObj.put("data", dataObj);
    return jsonProfileObj;
  }

  // Picks the first active phone (or a default one) and keeps only that phone in the profile.
  public ProfileModelPhone getActivePhone() {
    Observable<ProfileModelPhone> empty = Observable.empty();
    // A null phone array is treated like an empty one, so the default phone is chosen. For
    // example, phones [A inactive, B active, C active] returns B and stores [B]; a later call
    // starts from that one-element array.
    Observable<ProfileModelPhone> source = this.phones != null ? Observable.fromArray(this.phones) : empty;
    return source
        .filter(phone -> isPhoneActive(phone))
        .first(createDefaultPhone())
        .doOnSuccess(phone -> this.activatePhone(phone))
        .blockingGet();
  }

  public String getCreationDate() {
    return this.creationDate;
  }

  public List<Email> getEmails() {
    return this.emails;
  }

  public String getFirstName() {
    return getProperty(ProfileProperty.Property.FIRSTNAME);
  }

  public String getLastName() {
    return getProperty(ProfileProperty.Property.LASTNAME);
  }

  public String getPhoneNumber() {
    return getProperty(ProfileProperty.Property.PHONENUMBER);
  }

  /**
   * Returns the stored array itself; ProfileHelper compares these arrays to decide whether to sync
   * devices.
   */
  protected ProfileModelPhone[] getPhones() {
    return this.phones;
  }

  public String getProperty(ProfileProperty.Property property) {
    if (property == ProfileProperty.Property.PHONENUMBER) {
      // Each getActivePhone call selects a phone and narrows the stored array, so even reading
      // PHONENUMBER changes the phones.
      return getActivePhone() == null ? null : getActivePhone().getPhoneNumber();
    } else {
      return this.properties.get(property);
    }
  }

  public String getUserId() {
    return getProperty(ProfileProperty.Property.USERID);
  }

  @Deprecated
  public String getEmail() {
    return getProperty(ProfileProperty.Property.EMAIL);
  }

  public void setCreationDate(String creationDate) {
    this.creationDate = creationDate;
  }

  public void setEmails(List<Email> emails) {
    this.emails = emails;
  }

  public void setPhones(ProfileModelPhone[] phones) {
    this.phones = phones;
  }

  public void setProperty(ProfileProperty.Property property, String value) {
    if (property == ProfileProperty.Property.PHONENUMBER) {
      // The number is written onto whichever phone getActivePhone selects, which is the default
      // phone when none is active. That phone then becomes the only stored phone.
      this.getActivePhone().setPhoneNumber(value);
    } else {
      this.properties.put(property, value);
    }
  }

  public void setEmail(String email) {
    this.setProperty(ProfileProperty.Property.EMAIL, email);
  }
}
