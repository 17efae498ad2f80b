package com.gallavio.util;

import com.gallavio.client.controller.ProfileProperty;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import json.JsonObject;

/**
 * Util to handle profile and json
 */
public class JsonProfileUtil {
    /**
     * Keys must match exactly, case included, since this is a plain HashMap lookup.
     */
    private static final Map<String, ProfileProperty.Property> propertyMap = new HashMap<>();

    static {
        propertyMap.put("userid", ProfileProperty.Property.USERID);
        propertyMap.put("useremail", ProfileProperty.Property.EMAIL);
        propertyMap.put("firstname", ProfileProperty.Property.FIRSTNAME);
        propertyMap.put("lastname", ProfileProperty.Property.LASTNAME);
        propertyMap.put("phonenumber", ProfileProperty.Property.PHONENUMBER);
    }

    /**
     * Returns the long value of a key, or a default value if it cannot be read as long.
     */
    public static final Long optLong(JsonObject json, String key, Long defaultValue) {
        try {
            // The parameter is reused as the return slot. On JSONException the caller's default
            // comes back unchanged.
            defaultValue = json.getLong(key);
        } catch (JSONException ignored) {
            // return default value
        }
        return defaultValue;
    }

    /**
     * Returns the profile property mapped to the given key, or null if none has been mapped to the key.
     */
    public static ProfileProperty.Property getPropertyForKey(String key) {
        // Unmapped keys, and null, return null.
        return propertyMap.get(key);
    }

    /**
     * Returns the string value of a key or the default value if absent
     */
    public static final String optString(JsonObject json, String key, String defaultValue) {
        String retVal = defaultValue;
        // The has() check makes an absent key return the default without going through the
        // exception path. A value that is present but unreadable also yields the default.
        if (json.has(key)) {
            try {
                retVal = json.getString(key);
            } catch (JSONException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }
}
