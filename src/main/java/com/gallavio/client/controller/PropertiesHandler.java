/*
 * Reads and writes user profile properties through the "profile/properties" SAPI call, using "get"
 * and "set" with POST. Both directions wrap their payload as {"data":{"properties":[...]}}: a get
 * sends property names, a set sends name and value objects. Each call builds a new SapiHandler
 * from the controller's configuration. Failures are logged and swallowed: getProperties returns
 * null, and setProperties returns normally.
 */
package com.gallavio.client.controller;

import androidx.annotation.NonNull;

import app.sapi.SapiError;

import com.gallavio.client.configuration.Configuration;
import org.json.JSONException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;

/**
 * This class performs properties exchange using sapi
 */
public class PropertiesHandler {

    private static final String TAG_LOG = "PropertiesHandler";

    /**
     * Used only to read the configuration for each new SapiHandler.
     */
    private Controller controller = null;

    public PropertiesHandler(Controller controller) {
        this.controller = controller;
    }

    /** Get the properties indicated in the property list from user's profile.
     *
     * @param properties list of properties to get, may be null
     * @return the properties by name, or null on a not supported call, I/O, JSON or other error
     */
    public HashMap<String, String> getProperties(Vector properties) throws Exception {
        HashMap<String, String> props = new HashMap<String, String>();

        try {
            SapiHandler sapiHandler = createSapiHandler();
            // Stays null when no property list is given, so the query is sent without a body.
            JsonObject dataJson = null;
            // Prepare data
            if (properties != null) {
                dataJson = new JsonObject();
                JsonObject data = new JsonObject();
                JsonArray propertiesArray = new JsonArray();
                // Example: a list holding "a" and "b" produces {"data":{"properties":["a","b"]}}.
                for (int i = 0; i < properties.size(); i++) {
                    propertiesArray.put(properties.get(i));
                }
                data.put("properties", propertiesArray);
                dataJson.put("data", data);
            }
            // Send SAPI command
            JsonObject responseJson = sapiHandler.query("profile/properties", "get", null, null, dataJson, "POST");
            // The SapiException thrown here is caught by the last catch, which returns null.
            if (SapiError.isErrorResponse(responseJson)) {
                throwUnknownError(responseJson);
            }
            // Properties are read after the error check. Entries that lack a name or a value are
            // skipped.
            responseJson = responseJson.getObject("data");
            JsonArray propertiesArray = responseJson.getArray("properties");

            int propertiesArraySize = propertiesArray.length();
            for(int i = 0; i < propertiesArraySize; i++) {
                JsonObject profileJsonObject = propertiesArray.getObject(i);
                String propName = null;
                String propValue = null;
                if (profileJsonObject.has("name") == true) {
                    propName = profileJsonObject.getString("name");
                }
                if (profileJsonObject.has("value") == true) {
                    propValue = profileJsonObject.getString("value");
                }
                // If the same name appears twice, the later entry overwrites the earlier one in
                // the map.
                if (propName != null && propValue != null) {
                    props.put(propName, propValue);
                }
            }


        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::notSupportedMessageForGet, e);
            return null;
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::ioErrorMessageForGet, e);
            return null;
        } catch (JSONException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::jsonErrorMessageForGet, e);
            return null;
        }  catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::failedMessageForGet, e);
            return null;
        }

        return props;
    }

    @NonNull
    protected SapiHandler createSapiHandler() {
        Configuration configuration = controller.getConfiguration();
        return new SapiHandler(configuration, configuration.buildSyncConfig());
    }

    private static String notSupportedMessageForGet() {
        return "Server doesn't support the SAPI call";
    }

    private static String ioErrorMessageForGet() {
        return "I/O error";
    }

    private static String jsonErrorMessageForGet() {
        return "JSON error";
    }


    private static String failedMessageForGet() {
        return "Failed";
    }

    /** Send to the server the given properties (name and value)
     *
     * @param properties properties to set, by name; the map is emptied
     * @throws Exception
     */
    public void setProperties(HashMap<String, String> properties) throws Exception {
        try {
            sendProperties(properties);
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::notSupportedMessageForSet, e);
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::ioErrorMessageForSet, e);
        } catch (JSONException e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::jsonErrorMessageForSet, e);
        }  catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, PropertiesHandler::failedMessageForSet, e);
        }
    }

    private static String notSupportedMessageForSet() {
        return "Server doesn't support the SAPI call";
    }

    private static String ioErrorMessageForSet() {
        return "I/O error";
    }

    private static String jsonErrorMessageForSet() {
        return "JSON error";
    }

    private static String failedMessageForSet() {
        return "Failed";
    }


    protected void sendProperties(HashMap<String, String> properties)
            throws JSONException, IOException, SapiException {
        SapiHandler sapiHandler = createSapiHandler();
        // Prepare data
        JsonArray propertiesArray = new JsonArray();
        // Entries are sent in HashMap iteration order, not insertion order. Example: {k=v} becomes
        // {"data":{"properties":[{"name":"k","value":"v"}]}}.
        Iterator<HashMap.Entry<String, String>> iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            HashMap.Entry<String, String> entry = iter.next();
            JsonObject propertyObject = new JsonObject();
            propertyObject.put("name", entry.getKey());
            propertyObject.put("value", entry.getValue());
            propertiesArray.put(propertyObject);
            // Each entry is removed once it is copied, so the map is empty before the request is
            // sent, even if the query then fails.
            iter.remove();
        }

        JsonObject json = new JsonObject();
        JsonObject data = new JsonObject();
        data.put("properties", propertiesArray);
        json.put("data", data);
        JsonObject responseJson = sapiHandler.query("profile/properties", "set", null, null, json, "POST");
        if (SapiError.isErrorResponse(responseJson)) {
            throwUnknownError(responseJson);
        }
    }


    /**
     * The response content is not read; every error response becomes the same
     * SapiException.Unknown.
     */
    private void throwUnknownError(JsonObject responseJson) throws SapiException {
        Logger.error(TAG_LOG, "Error in sapi call");
        throw new SapiException.Unknown();
    }
}
