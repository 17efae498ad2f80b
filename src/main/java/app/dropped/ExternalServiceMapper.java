/*
 * Converts external services between three shapes: server JSON, the ExternalService bean, and a
 * storage Record of the external services table. parseService builds a bean from JSON.
 * populateRecord writes a bean into a record column by column, looking each column up by name with
 * indexOf, and fromRecord reverses it. Flags travel through the record as longs 1 or 0, and each
 * string list is packed into one string column joined by a control character, so the two record
 * methods must agree on column names and on that encoding.
 */
package app.dropped;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import org.json.JSONException;

import java.util.Vector;

import json.JsonArray;
import json.JsonObject;

public class ExternalServiceMapper {

    public static ExternalService parseService(JsonObject json) throws JSONException {
        // The controller's storage is the MessageResolver that the bean's getDisplayName consults;
        // fromRecord passes the same object.
        final ExternalService item = new ExternalService(Controller.getInstance().getStorage());
        item.setServiceName(json.getString("servicename"));
        item.setDisplayName(json.getString("displayname"));
        item.setAccountName(json.getString("accountname"));
        item.setAuthUrl(json.getString("authurl"));
        item.setAuthType(json.getString("authtype"));
        item.setLastUsedItemPrivacyType(json.getString("lastuseditemprivacy"));
        item.setApiKey(json.getString("apikey"));
        // Booleans are set only when their key is present, otherwise the bean keeps Java's default
        // false; available and deprecated are the exceptions and get a value on both branches
        // below.
        if (json.has("hasalbums")) item.setHasAlbums(json.getBoolean("hasalbums"));
        // hasprivacy is honoured only when itemprivacy is also present, so a service sending the
        // flag without the privacy list stays at false.
        if (json.has("hasprivacy") && json.has("itemprivacy")) {
            item.setHasPrivacy(json.getBoolean("hasprivacy"));
        }
        if (json.has("supportrecipients")) {
            item.setSupportsRecipients(json.getBoolean("supportrecipients"));
        }
        if (json.has("authorized")) {
            item.setAuthorized(json.getBoolean("authorized"));
        }
        // Lists are built through the add methods, so duplicates in a JSON array are dropped and
        // order is kept; a missing key leaves the bean's list as constructed, null for most lists
        // and empty for import sources.
        if (json.has("itemattributes")) {
            JsonArray itemAttributes = json.getArray("itemattributes");
            for (int i = 0; i < itemAttributes.length(); i++) {
                item.addItemAttribute(itemAttributes.getString(i));
            }
        }
        if (json.has("sources")) {
            JsonArray itemSources = json.getArray("sources");
            for (int i = 0; i < itemSources.length(); i++) {
                item.addItemSource(itemSources.getString(i));
            }
        }
        if (json.has("enabledimportsources")) {
            JsonArray importSources = json.getArray("enabledimportsources");
            for (int i = 0; i < importSources.length(); i++) {
                item.addImportSource(importSources.getString(i));
            }
        }
        if (json.has("itemprivacy")) {
            JsonArray itemPrivacyTypes = json.getArray("itemprivacy");
            for (int i = 0; i < itemPrivacyTypes.length(); i++) {
                item.addItemPrivacyType(itemPrivacyTypes.getString(i));
            }
        }

        if (json.has("exportmultiple")) {
            item.setSupportsExportMultiple(json.getBoolean("exportmultiple"));
        }

        if (json.has("connectionerror")) {
            item.setConnectionError(json.getBoolean("connectionerror"));
        }
        // A missing available key counts as available, whereas a record with a null available
        // column reads back as false in readBoolean.
        if (json.has("available")) {
            item.setAvailable(json.getBoolean("available"));
        } else {
            item.setAvailable(true);
        }

        if (json.has("deprecated")) {
            item.setDeprecated(json.getBoolean("deprecated"));
        } else {
            item.setDeprecated(false);
        }

        item.setImportStatus(json.getString("importstatus"));

        // 0 is passed as the fallback, the same value readLong yields for a null last_import_date
        // column.
        item.setLastImportDate(json.getLong("importdate", 0));

        if (json.has("albumattributes")) {
            JsonArray albumAttributes = json.getArray("albumattributes");
            for (int i = 0; i < albumAttributes.length(); i++) {
                item.addAlbumAttribute(albumAttributes.getString(i));
            }
        }
        if (json.has("albumprivacy")) {
            JsonArray albumPrivacyTypes = json.getArray("albumprivacy");
            for (int i = 0; i < albumPrivacyTypes.length(); i++) {
                item.addAlbumPrivacy(albumPrivacyTypes.getString(i));
            }
        }

        return item;
    }

    /**
     * The character with code 31 separates list items inside one string column; an item that
     * itself contains this character would come back as two items.
     */
    private static final String ITEM_SEPARATOR = String.valueOf((char) 31);

    /**
     * Every field is read through the null-tolerant helpers, so null columns give null strings,
     * false flags, a zero date and null lists rather than an exception.
     */
    public static ExternalService fromRecord(Record rec) {
        final ExternalService service = new ExternalService(Controller.getInstance().getStorage());
        
        service.setServiceName(readString(rec, "name"));
        service.setDisplayName(readString(rec, "display_name"));
        service.setAccountName(readString(rec, "account_name"));
        service.setAuthUrl(readString(rec, "authUrl"));
        service.setAuthType(readString(rec, "authType"));
        service.setApiKey(readString(rec, "api_key"));
        service.setLastUsedItemPrivacyType(readString(rec, "last_used_item_privacy_type"));

        service.setHasAlbums(readBoolean(rec, "has_albums"));
        service.setHasPrivacy(readBoolean(rec, "has_privacy"));
        service.setSupportsRecipients(readBoolean(rec, "supports_recipients"));
        service.setSupportsExportMultiple(readBoolean(rec, "supports_export_multiple"));
        service.setAuthorized(readBoolean(rec, "authorized"));
        service.setConnectionError(readBoolean(rec, "connection_error"));
        service.setAvailable(readBoolean(rec, "available"));
        service.setDeprecated(readBoolean(rec, "deprecated"));
        service.setImportStatus(readString(rec, "import_status"));
        service.setLastImportDate(readLong(rec, "last_import_date"));

        // splitList returns null for an empty column, so a list saved empty comes back null;
        // getAlbumAttributes, getAlbumPrivacy and getImportSources then recreate an empty Vector,
        // while the other three list getters return null.
        service.setItemAttributes(splitList(readString(rec, "item_attributes")));
        service.setItemSources(splitList(readString(rec, "item_sources")));
        service.setImportSources(splitList(readString(rec, "import_sources")));
        service.setItemPrivacyTypes(splitList(readString(rec, "item_privacy_types")));
        service.setAlbumPrivacy(splitList(readString(rec, "album_privacy")));
        service.setAlbumAttributes(splitList(readString(rec, "album_attributes")));

        return service;
    }

    /**
     * Joins in order with the separator between items, e.g. ["jpg","png"] gives "jpg", the
     * separator, then "png"; null and empty both become an empty string, which splitList maps back
     * to null.
     */
    private static String joinList(Vector<String> items) {
        if (items == null || items.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(ITEM_SEPARATOR);
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * Sets only the mapped columns, by name; _id and the last_used_album_* columns are not written
     * here, and every name must match an entry in ExternalServiceRepository's columns array.
     */
    public static void populateRecord(Record rec, ExternalService service) {
        rec.setString(rec.indexOf("name"), service.getServiceName());
        // Stores getDisplayName's result, so a name resolved by the MessageResolver, not the raw
        // displayname value, is what fromRecord later reads back as displayName and what
        // loadAllServices sorts on.
        rec.setString(rec.indexOf("display_name"), service.getDisplayName());
        rec.setString(rec.indexOf("account_name"), service.getAccountName());
        rec.setString(rec.indexOf("authUrl"), service.getAuthUrl());
        rec.setString(rec.indexOf("authType"), service.getAuthType());
        rec.setString(rec.indexOf("api_key"), service.getApiKey());
        rec.setString(rec.indexOf("last_used_item_privacy_type"), service.getLastUsedItemPrivacyType());

        // Flags are stored as 1 or 0, the encoding readBoolean decodes.
        rec.setLong(rec.indexOf("has_albums"), service.isHasAlbums() ? 1 : 0);
        rec.setLong(rec.indexOf("has_privacy"), service.isHasPrivacy() ? 1 : 0);
        rec.setLong(rec.indexOf("supports_recipients"), service.isSupportsRecipients() ? 1 : 0);
        rec.setLong(rec.indexOf("supports_export_multiple"), service.isSupportsExportMultiple() ? 1 : 0);
        rec.setLong(rec.indexOf("authorized"), service.isAuthorized() ? 1 : 0);
        rec.setLong(rec.indexOf("connection_error"), service.isConnectionError() ? 1 : 0);
        rec.setLong(rec.indexOf("available"), service.isAvailable() ? 1 : 0);
        rec.setLong(rec.indexOf("deprecated"), service.isDeprecated() ? 1 : 0);
        rec.setString(rec.indexOf("import_status"), service.getImportStatus());
        rec.setLong(rec.indexOf("last_import_date"), service.getLastImportDate());

        String itemAttrs = joinList(service.getItemAttributes());
        rec.setString(rec.indexOf("item_attributes"), itemAttrs);
        String itemSources = joinList(service.getItemSources());
        rec.setString(rec.indexOf("item_sources"), itemSources);

        String importSources = joinList(service.getImportSources());
        rec.setString(rec.indexOf("import_sources"), importSources);
        String itemPrivacy = joinList(service.getItemPrivacyTypes());
        rec.setString(rec.indexOf("item_privacy_types"), itemPrivacy);
        String albumPrivacy = joinList(service.getAlbumPrivacy());
        rec.setString(rec.indexOf("album_privacy"), albumPrivacy);
        String albumAttributes = joinList(service.getAlbumAttributes());
        rec.setString(rec.indexOf("album_attributes"), albumAttributes);
    }

    /**
     * Only a non-null value of exactly 1 is true; null, 0 or any other number reads as false.
     */
    private static boolean readBoolean(Record rec, String colName) {
        int idx = rec.indexOf(colName);
        return !rec.isNull(idx) && rec.getLong(idx) == 1;
    }

    private static long readLong(Record rec, String colName) {
        int idx = rec.indexOf(colName);
        return !rec.isNull(idx) ? rec.getLong(idx) : 0L;
    }

    private static String readString(Record rec, String colName) {
        int idx = rec.indexOf(colName);
        return !rec.isNull(idx) ? rec.getString(idx) : null;
    }

    private static Vector<String> splitList(String s) {
        // String.split drops trailing empty strings, so empty items at the end of a list are lost;
        // the separator is not a regex metacharacter, so it matches literally.
        if (s == null || s.isEmpty()) return null;
        String[] parts = s.split(String.valueOf(ExternalServiceMapper.ITEM_SEPARATOR));
        Vector<String> list = new Vector<>();
        for (String part : parts) {
            list.addElement(part);
        }
        return list;
    }
}
