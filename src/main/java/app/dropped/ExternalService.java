/*
 * Holds one external service's settings and capabilities as a mutable bean that
 * ExternalServiceMapper fills from server JSON or a stored record and writes back into a record.
 * Scalar fields are plain setters and getters. Each list field is a Vector that its setter
 * replaces wholesale and its add method grows lazily, creating the Vector on first use and
 * skipping values already present. Getters hand out the live Vector, so a caller that changes it
 * changes this service. getDisplayName is the one computed value: it consults the MessageResolver
 * given to the constructor before falling back to the stored display name.
 */
package app.dropped;

import com.gallavio.util.StringUtil;

import app.localization.MessageResolver;

import java.util.Vector;

public class ExternalService {

    /**
     * May be null; getDisplayName then skips the lookup and returns displayName alone.
     */
    private final MessageResolver stringProvider;
    private String serviceName = null;

    private String displayName = null;

    private String accountName = null;

    private String authUrl = null;
    private String authType = null;
    private String lastUsedItemPrivacyType = null;

    private boolean deprecated = false;

    private String apiKey;

    private boolean hasAlbums;
    private boolean supportsRecipients;
    private boolean supportsExportMultiple;

    private boolean authorized;

    private boolean hasPrivacy;
    private Vector<String> itemAttributes;
    private Vector<String> itemSources;
    /**
     * Starts as an empty Vector, unlike the other lists, but setImportSources can still store
     * null; getImportSources and hasImportSource both handle a null field.
     */
    private Vector<String> importSources = new Vector<>();
    private Vector<String> itemPrivacyTypes;

    private Vector<String> albumPrivacy;
    private Vector<String> albumAttributes;

    private String importStatus;

    /**
     * Stays 0 when nothing sets it; the mapper also uses 0 when the JSON or record gives no date.
     */
    private long lastImportDate = 0;

    private boolean connectionError;

    /**
     * Defaults to false here, but parseService sets true when the JSON has no available key.
     */
    private boolean available;
    
    public ExternalService(final MessageResolver stringProvider) {
        this.stringProvider = stringProvider;
    }

    /**
     * Returns null until the list is set or an item added, as do getItemSources and
     * getItemPrivacyTypes; contrast getAlbumAttributes and getImportSources, which create an empty
     * Vector instead.
     */
    public Vector<String> getItemAttributes() {
        return itemAttributes;
    }

    public Vector<String> getItemSources() {
        return itemSources;
    }

    public boolean isSupportsRecipients() {
        return supportsRecipients;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAlbumAttributes(Vector<String> albumAttributes) {
        this.albumAttributes = albumAttributes;
    }

    public void setAlbumPrivacy(Vector<String> albumPrivacy) {
        this.albumPrivacy = albumPrivacy;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.hasAlbums = hasAlbums;
    }

    public void setConnectionError(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public void setHasPrivacy(boolean hasPrivacy) {
        this.hasPrivacy = hasPrivacy;
    }

    public void setImportSources(Vector<String> importSources) {
        this.importSources = importSources;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setItemPrivacyTypes(Vector<String> itemPrivacyTypes) {
        this.itemPrivacyTypes = itemPrivacyTypes;
    }

    public void setLastImportDate(long lastImportDate) {
        this.lastImportDate = lastImportDate;
    }

    public void setLastUsedItemPrivacyType(String lastUsedItemPrivacyType) {
        this.lastUsedItemPrivacyType = lastUsedItemPrivacyType;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSupportsExportMultiple(boolean supportsExportMultiple) {
        this.supportsExportMultiple = supportsExportMultiple;
    }

    public void setItemAttributes(Vector<String> itemAttributes) {
        this.itemAttributes = itemAttributes;
    }

    /**
     * Like the other add methods, creates the Vector on the first call and de-duplicates with
     * contains, so adding "tag" twice leaves one entry and insertion order is kept.
     */
    public void addAlbumAttribute(String attribute) {
        if (albumAttributes == null) {
            albumAttributes = new Vector<>();
        }
        if (!albumAttributes.contains(attribute)) {
            albumAttributes.add(attribute);
        }
    }

    public void setItemSources(Vector<String> itemSources) {
        this.itemSources = itemSources;
    }

    public void addAlbumPrivacy(String privacyType) {
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<>();
        }
        if (!albumPrivacy.contains(privacyType)) {
            albumPrivacy.add(privacyType);
        }
    }

    public void setSupportsRecipients(boolean supportsRecipients) {
        this.supportsRecipients = supportsRecipients;
    }

    public void addImportSource(String importSource) {
        if (importSources == null) {
            importSources = new Vector<>();
        }
        if (!importSources.contains(importSource)) {
            importSources.add(importSource);
        }
    }

    public void addItemPrivacyType(String privacyType) {
        if (itemPrivacyTypes == null) {
            itemPrivacyTypes = new Vector<>();
        }
        if (!itemPrivacyTypes.contains(privacyType)) {
            itemPrivacyTypes.add(privacyType);
        }
    }

    public void addItemAttribute(String itemType) {
        if (itemAttributes == null) {
            itemAttributes = new Vector<>();
        }
        if (!itemAttributes.contains(itemType)) {
            itemAttributes.add(itemType);
        }
    }

    public void addItemSource(String itemType) {
        if (itemSources == null) {
            itemSources = new Vector<>();
        }
        if (!itemSources.contains(itemType)) {
            itemSources.add(itemType);
        }
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Never returns null: a missing list is replaced by an empty Vector that is stored, so later
     * adds and this caller share the same object.
     */
    public Vector<String> getAlbumAttributes() {
        if (albumAttributes == null) {
            albumAttributes = new Vector<>();
        }
        return albumAttributes;
    }

    public Vector<String> getAlbumPrivacy() {
        if (albumPrivacy == null) {
            albumPrivacy = new Vector<>();
        }
        return albumPrivacy;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Returns the display name of the service in order:
     * - a localized display name from the string provider if available
     *   and not blank and not the key itself
     * - the display name as set via setDisplayName, if any
     * - null, if no name
     */
    public String getDisplayName() {

        if (stringProvider != null) {
            final String key = "service_display_name";
            String displayNameFromProvider = stringProvider.getStringOrDefault(key, serviceName);
            // For a service named "photos" the provider's result is rejected when blank, equal to
            // "service_display_name", or equal to "service_display_name__photos"; any other result
            // wins over displayName.
            if (StringUtil.isNotBlank(displayNameFromProvider) &&
                !displayNameFromProvider.equals(key + "__" + serviceName) && // Unresolved key.<name>
                !displayNameFromProvider.equals(key)) { // Unresolved key
                return displayNameFromProvider;
            }
        }

        return displayName;
    }

    public boolean isHasAlbums() {
        return hasAlbums;
    }

    /**
     * ExternalServiceUtils.isActiveService requires this flag to be true together with a non-empty
     * import source list.
     */
    public boolean isConnectionError() {
        return connectionError;
    }

    public boolean isHasPrivacy() {
        return hasPrivacy;
    }

    public String getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(String importStatus) {
        this.importStatus = importStatus;
    }

    /**
     * Also creates the Vector lazily, so this getter, unlike the field, never yields null.
     */
    public Vector<String> getImportSources() {
        if (importSources == null) {
            importSources = new Vector<>();
        }
        return importSources;
    }

    /**
     * Returns true as soon as one listed value is an import source of this service; an empty
     * argument gives false, and the argument must not be null because the loop iterates it
     * directly.
     */
    public boolean hasAnyImportSource(Vector<String> importSourcesToCheck){
        for (String importSource : importSourcesToCheck) {
            if (hasImportSource(importSource)){
                return true;
            }
        }
        return false;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Reads the field directly rather than through getImportSources, so a null list yields false
     * without creating an empty one.
     */
    public boolean hasImportSource(String importSource) {
        return importSources != null && importSources.contains(importSource);
    }

    /**
     * Can return null; joinList in the mapper turns null and empty alike into an empty string.
     */
    public Vector<String> getItemPrivacyTypes() {
        return itemPrivacyTypes;
    }

    public long getLastImportDate() {
        return lastImportDate;
    }

    public String getLastUsedItemPrivacyType() {
        return lastUsedItemPrivacyType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isSupportsExportMultiple() {
        return supportsExportMultiple;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * listAvailableServices in ExternalServiceUtils keeps only services for which this is false.
     */
    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}
