/*
 * Builds and holds the single contacts sync source that the sync engine uses. initialize first
 * checks that contact sync is available. It then builds a vCard 2.1 source config, overlays any
 * bytes saved under CONFIG_SOURCE, and gets a contact manager. It wraps these with one of two
 * adapters, chosen from the sync status and the settings. Building the manager can first set up a
 * native address-book account, driven by the retry count in the settings. saveConfig, resetConfig,
 * hasPendingItems and isSyncing all act on the source that initialize stored, and do nothing or
 * return false while it is null.
 */
package com.gallavio.contacts.sync;

import android.content.Context;
import android.os.Build;

import app.contacts.sync.ContactsSyncManager;
import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;
import app.contactsync.ContactsSyncUtils;

import com.gallavio.contacts.storage.ContactKeysTable;
import com.gallavio.contacts.syncml.spds.ContactSourceConfigImpl;
import com.gallavio.contacts.syncml.spds.ContactStorage;
import com.gallavio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import syncconfig.ContentTypeInfo;
import syncconfig.DataStoreInfo;
import syncconfig.FilterCapability;
import syncconfig.SourceReference;
import syncconfig.SyncCapabilities;
import syncconfig.SyncType;

public class ContactSourcePlugin {
    /**
     * String for the configuration of the SyncSource as a string
     */
    protected static final String CONFIG_SOURCE = "SOURCE_CONFIG1";
    private static final String TAG_LOG = "ContactSourcePlugin";
    /**
     * Created eagerly when the class loads, so every call to getInstance returns this same object.
     */
    private static final ContactSourcePlugin instance = new ContactSourcePlugin();

    /**
     * Stays null until initialize runs, and becomes null again whenever initialize finds contact
     * sync unavailable.
     */
    private ContactSyncSource syncSource;

    /**
     * Returns the singleton instance
     */
    public static final synchronized ContactSourcePlugin getInstance() {
        return instance;
    }

    /**
     * Native account setup is gated by the retry count in the settings, and the retry count is
     * also changed here. The manager returned always comes from the factory, not the local
     * NativeContactManager.
     */
    private static ContactManager createContactSource(Context context) {
        SyncStatus syncStatus = ContactsSyncManager.getInstance().getSyncStatus();
        SyncSettings syncSettings = ContactsSyncManager.getInstance().getSettings();

        // Setting the count to 0 on the excluded manufacturer means the check below, which needs
        // exactly 2, can never pass there.
        if (!isSupportedDevice()) {
            syncSettings.setRetryCount(0);
        }

        // For example, a retry count of 2 with a complete status builds a native manager, while a
        // count of 0, 1 or 3 skips the whole block.
        if (2 == syncSettings.getRetryCount() && syncStatus.isComplete()) {
            NativeContactManager ncm = new NativeContactManager(context, syncStatus, syncSettings);

            // If no contacts exist under the sync account yet, a native account is found or
            // created. Its name is then stored as a key, with its type as the value.
            if (!ncm.hasOmhContacts()) {
                ncm.ensureAccount();

                Logger.trace(TAG_LOG, "Native addressbook found:  " +
                        ncm.getAccountType());

                // Make sure account name and type are not empty
                if (ncm.getAccountName() != null && ncm.getAccountType() != null) {
                    // Store the new account
                    syncSettings.putString(ncm.getAccountName(), ncm.getAccountType());

                    // The editor is disabled only after both the account name and the account type
                    // were found non-null and stored.
                    Logger.trace(TAG_LOG, "Disabling the custom contacts editor added by Gallavio");
                    ContactsSyncUtils.disableContactsEditor(context);
                }
            } else {
                // Moving the count to 3 keeps later calls from entering this block again.
                syncSettings.setRetryCount(3);
                Logger.trace(TAG_LOG, "This device already contacts in OMH account, "
                        + "we won't sync the native version");
            }
        }

        return ContactManagerFactory.create(context);

    }

    /**
     * Returns false only for a single manufacturer name, which is compared without regard to case.
     */
    private static boolean isSupportedDevice() {
        return !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    private ContactSyncSource createSyncSource(Context context) {
        // A null return makes initialize report false and leaves getSyncSource returning null.
        if (!ContactsSyncManager.getInstance().getAvailabilityChecker().isAvailable(context)) {
            return null;
        }

        // createContactsConfig calls createContactSource itself, so the native account setup can
        // run twice during one initialize.
        ContactSourceConfig contactsConfig = createContactsConfig(context);
        ContactManager contactsSource = createContactSource(context);

        SyncStatus syncStatus = ContactsSyncManager.getInstance().getSyncStatus();
        SyncSettings syncSettings = ContactsSyncManager.getInstance().getSettings();

        final SourceAdapter adapter;
        // The Gallavio adapter is used only when the status is complete and deletion is allowed;
        // otherwise the native adapter is used.
        if (syncStatus.isComplete() && syncSettings.isDeletionAllowed()) {
            // The keys table is bound to the status message and to the config name, which is
            // "contacts".
            ContactKeysTable mobileConnectAction =
                    new ContactKeysTable(context, syncStatus.getMessage(),
                            contactsConfig.getName());
            adapter = new GallavioContactsAdapter(mobileConnectAction, context, contactsSource);
        } else {
            adapter = new NativeContactsAdapter(context, contactsSource);
        }
        return new ContactSyncSource(contactsConfig, adapter, contactsSource);
    }

    /**
     * Receive and transmit preferences use the same content type and version. The manager's
     * fields, when present, become a single filter capability for that type and version.
     */
    protected DataStoreInfo buildSourceConfig(String sourceName, String contentType,
                                        String version, ContactManager alertViewController) {
        // Create the sync source config
        DataStoreInfo cfg = new DataStoreInfo();

        SourceReference sourceRef = new SourceReference();
        sourceRef.setValue(sourceName);
        cfg.setSourceReference(sourceRef);

        ContentTypeInfo receivePref = new ContentTypeInfo();
        receivePref.setType(contentType);
        receivePref.setVersion(version);
        cfg.setReceivePreference(receivePref);

        ContentTypeInfo transmitPref = new ContentTypeInfo();
        transmitPref.setType(contentType);
        transmitPref.setVersion(version);

        cfg.setTransmitPreference(transmitPref);

        SyncCapabilities syncMode = new SyncCapabilities();

        // The source advertises two-way, slow and server-alerted sync, in that order.
        Vector otherSyncModes = new Vector();
        otherSyncModes.addElement(SyncType.TWO_WAY);
        otherSyncModes.addElement(SyncType.SLOW);
        otherSyncModes.addElement(SyncType.SERVER_ALERTED);

        syncMode.setSyncTypes(otherSyncModes);

        cfg.setSyncCapabilities(syncMode);

        cfg.setMaxGuidSize(2L);

        // Get fields from current options
        Vector fields = alertViewController.getFields();
        // When the manager reports no fields (null), no filters are set on the config.
        if (fields != null) {
            Vector filters = new Vector();
            FilterCapability filter = new FilterCapability();

            filter.setContentType(new ContentTypeInfo(contentType, version));
            filter.setFields(fields);
            filters.add(filter);

            cfg.setFilters(filters);
        }

        return cfg;
    }

    public ContactSyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Initialize the configuration.
     */
    public boolean initialize(Context context) {
        // Replaces any earlier source, so calling this again rebuilds the config, the manager and
        // the adapter.
        syncSource = createSyncSource(context);
        return syncSource != null;
    }

    /**
     * @return true if there are items in the storage waiting to be sent (i.e.
     *         SyncSource is not synced yet)
     */
    public boolean hasPendingItems() {
        ContactSyncSource sp = getSyncSource();
        if (sp == null) {
            return false;
        }

        ContactStorage storage = sp.getStorage();
        // Reports pending items only when the storage's pending count is greater than zero.
        if (storage instanceof ContactStorage) {
            if (storage.getPendingCount() > 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true once the source has completed a sync (its anchor holds the end time)
     */
    public boolean isSyncing() {
        ContactSyncSource sp = getSyncSource();
        // True only when a source exists and its sync state offset is above zero.
        return sp != null && sp.getSyncState().getOffset() > 0;
    }

    /**
     * The default config uses the name "contacts", the type text/x-vcard and a 200-item limit,
     * with a fresh ContactStorage. Stored bytes, if any, are then read over these defaults. Any
     * exception during that read is logged, and the defaults are kept.
     */
    protected ContactSourceConfig createContactsConfig(Context context) {
        ContactSourceConfig contactsConfig =
                new ContactSourceConfigImpl("contacts", "text/x-vcard", "card",
                 buildSourceConfig("contacts", "text/x-vcard", "2.1",
                                   createContactSource(context)));
        contactsConfig.setAuthType("none"); //AUTH_TYPE_NONE
        contactsConfig.setMaxItems(200);
        contactsConfig.setStorage(new ContactStorage());

        try {
            SyncSettings syncSettings = ContactsSyncManager.getInstance().getSettings();
            // A null result means nothing is stored, so the defaults above stay in place.
            byte[] value = syncSettings.encryptValue(CONFIG_SOURCE, null);
            if (value != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(value));
                contactsConfig.read(dis);
                dis.close();
            }
        } catch (Exception e) {
            // The message is built only if the logger actually emits it.
            Logger.errorLazy(TAG_LOG, () -> describeInitError(contactsConfig, e));
        }

        return contactsConfig;
    }

    private static String describeInitError(ContactSourceConfig contactsConfig, Exception e) {
        return "Exception while initializating (reading) of contacts source config ["
                + contactsConfig.getName() + "] " + e;
    }

    /**
     * Reset the configuration.
     */
    public void resetConfig() {
        ContactSyncSource sp = getSyncSource();
        if (sp == null) {
            return;
        }
        ContactSourceConfig config = sp.getConfig();

        // Only the in-memory config is reset here; nothing persists until saveConfig is called.
        config.getSyncSourceConfig().reset();
    }

    /**
     * Save the configuration to persistent storage.
     */
    public void saveConfig() {
        ContactSyncSource syncSource = getSyncSource();
        if (syncSource == null) {
            return;
        }

        ContactSourceConfig contactsConfig = syncSource.getConfig();
        try {
            SyncSettings syncSettings = ContactsSyncManager.getInstance().getSettings();

            // The 512-byte buffer is only an initial size and grows as write adds data.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream output = new DataOutputStream(baos);
            contactsConfig.write(output);

            // The serialized config goes under CONFIG_SOURCE, the same key that
            // createContactsConfig reads from on the next initialize.
            syncSettings.putBytes(CONFIG_SOURCE, baos.toByteArray());

            output.close();
        } catch (Exception exc) {
            // Write failures are only logged, and the caller gets no signal that saving failed.
            Logger.errorWithCause(TAG_LOG,"Exception while storing contacts source config ["
                        + contactsConfig.getName() + "] ", exc);
        }
    }
}
