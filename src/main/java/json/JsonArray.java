/*
 * Wraps an org.json JSONArray so that callers work with JsonObject and JsonArray instead of the
 * raw org.json types. Values written pass through JsonObject.unwrap, and values read through
 * JsonObject.wrap or a new wrapper, so nested structures cross the boundary in both directions;
 * the length and add names duplicate size and put for callers expecting either style.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * A JSON array as the server API reads and writes it: org.json's array, with its objects handed
 * out as JsonObject and JsonArray.
 */
public class JsonArray {

    /**
     * Package-private so that JsonObject.unwrap can hand the raw array to org.json when this array
     * is nested in an object.
     */
    final JSONArray json;

    public JsonArray() {
        this(new JSONArray());
    }

    public JsonArray(String source) throws JSONException {
        this(new JSONArray(source));
    }

    /**
     * Each element goes through add and then put, so a nested JsonObject, JsonArray or Collection
     * is stored as its org.json form rather than as the wrapper.
     */
    public JsonArray(Collection<?> values) {
        this(new JSONArray());
        for (Object value : values) {
            add(value);
        }
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public int size() {
        return json.length();
    }

    public JsonArray put(Object value) {
        json.put(JsonObject.unwrap(value));
        return this;
    }

    public JsonArray add(Object value) {
        return put(value);
    }

    /**
     * org.json's JSONException is checked; it is rethrown unchecked so that set can be chained
     * without a throws clause.
     */
    public JsonArray set(int index, Object value) {
        try {
            json.put(index, JsonObject.unwrap(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * A nested object or array comes back wrapped, and a JSON null comes back as Java null.
     */
    public Object get(int index) throws JSONException {
        return JsonObject.wrap(json.get(index));
    }

    public String getString(int index) throws JSONException {
        return json.getString(index);
    }

    public JsonObject getJsonObject(int index) throws JSONException {
        return new JsonObject(json.getJSONObject(index));
    }

    public JsonObject getObject(int index) throws JSONException {
        return getJsonObject(index);
    }

    /**
     * Gives null rather than throwing when the index is out of range or the element is not an
     * object.
     */
    public JsonObject optJsonObject(int index) {
        JSONObject value = json.optJSONObject(index);
        return value == null ? null : new JsonObject(value);
    }

    public JsonObject optObject(int index) {
        return optJsonObject(index);
    }

    public String optString(int index) {
        return json.optString(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
