/*
 * Wraps an org.json JSONObject for the server API code, converting in both directions through
 * unwrap on write and wrap on read. Getters come in three families: strict ones that throw
 * JSONException on a missing or mistyped key, nullable ones that give null for a missing or
 * JSON-null key, and defaulting ones built on org.json's opt methods. Many getters are aliases
 * with different spellings, such as getJsonObject, getJSONObject and getObject, which all resolve
 * to one implementation.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Enumeration;

/**
 * A JSON object as the server API reads and writes it: org.json's object, with nested objects
 * and arrays handed out as JsonObject and JsonArray, and the nullable and defaulting getters the
 * API's optional fields need.
 */
public class JsonObject {

    /**
     * Package-private so that JsonArray can reach the raw object when it nests one.
     */
    final JSONObject json;

    public JsonObject() {
        this(new JSONObject());
    }

    public JsonObject(String source) throws JSONException {
        this(new JSONObject(source));
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * A Collection is turned into a new org.json array element by element, so a list of JsonObject
     * values is stored as plain JSONObjects; any other value is passed to org.json as it is.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        if (value instanceof Collection) {
            return new JsonArray((Collection<?>) value).json;
        }
        return value;
    }

    /**
     * The reverse of unwrap for values read back; JSONObject.NULL becomes Java null so callers
     * never see the org.json sentinel.
     */
    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new JsonObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new JsonArray((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public int length() {
        return json.length();
    }

    /**
     * Adapts the key iterator of org.json to the Enumeration type that callers of keys expect.
     */
    public Enumeration<String> keys() {
        return new IteratorEnumeration(json.keys());
    }

    /**
     * Returns the removed value wrapped like get does, so a removed nested object comes back as a
     * JsonObject.
     */
    public Object remove(String key) {
        return wrap(json.remove(key));
    }

    // writing

    public JsonObject put(String key, Object value) throws JSONException {
        // Goes through unwrap, so a wrapper or Collection value is stored in its org.json form.
        json.put(key, unwrap(value));
        return this;
    }

    public JsonObject putString(String key, String value) throws JSONException {
        return put(key, value);
    }

    public JsonObject putLong(String key, long value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonObject putInt(String key, int value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonObject putBoolean(String key, boolean value) throws JSONException {
        json.put(key, value);
        return this;
    }

    /**
     * The collection becomes a JsonArray first, and put then unwraps it to the raw array.
     */
    public JsonObject putArray(String key, Collection<?> values) throws JSONException {
        return put(key, new JsonArray(values));
    }

    // reading, failing on a missing key as org.json does

    public Object get(String key) throws JSONException {
        return wrap(json.get(key));
    }

    public String getString(String key) throws JSONException {
        return json.getString(key);
    }

    public long getLong(String key) throws JSONException {
        return json.getLong(key);
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    public JsonObject getJsonObject(String key) throws JSONException {
        return new JsonObject(json.getJSONObject(key));
    }

    public JsonObject getJSONObject(String key) throws JSONException {
        return getJsonObject(key);
    }

    public JsonObject getObject(String key) throws JSONException {
        return getJsonObject(key);
    }

    public JsonArray getJsonArray(String key) throws JSONException {
        return new JsonArray(json.getJSONArray(key));
    }

    public JsonArray getJSONArray(String key) throws JSONException {
        return getJsonArray(key);
    }

    public JsonArray getArray(String key) throws JSONException {
        return getJsonArray(key);
    }

    // reading, with null or a default for a missing or null key

    public String getNullableString(String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so both give null;
        // any other value is read through optString, which turns a non-string such as the number 5
        // into "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public Long getNullableLong(String key) {
        return json.isNull(key) ? null : json.optLong(key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        // The isNull check comes first, so an explicit JSON null yields defaultValue and not a
        // string made from the null.
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return getStringOrDefault(key, defaultValue);
    }

    /**
     * Unlike getLong(String), a missing or non-numeric value gives defaultValue instead of
     * throwing.
     */
    public long getLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public String optString(String key) {
        return json.optString(key);
    }

    public String optString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public long optLong(String key) {
        return json.optLong(key);
    }

    public long optLong(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public boolean optBoolean(String key) {
        return json.optBoolean(key);
    }

    public JsonObject optJsonObject(String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JsonObject(value);
    }

    public JsonArray optJsonArray(String key) {
        JSONArray value = json.optJSONArray(key);
        return value == null ? null : new JsonArray(value);
    }

    public JsonArray optJSONArray(String key) {
        return optJsonArray(key);
    }

    public JsonArray optArray(String key) {
        return optJsonArray(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Keys are read through the live iterator of the wrapped object, without a copy.
     */
    private static final class IteratorEnumeration implements Enumeration<String> {
        private final java.util.Iterator<String> iterator;

        IteratorEnumeration(java.util.Iterator<String> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        @Override
        public String nextElement() {
            return iterator.next();
        }
    }
}
