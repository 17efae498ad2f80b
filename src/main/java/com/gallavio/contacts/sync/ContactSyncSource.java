package com.gallavio.contacts.sync;

import app.sapi.SyncAnchor;

import com.gallavio.common.pim.vcard.ParseException;
import com.gallavio.contacts.syncml.spds.ContactStorage;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JsonArray;
import json.JsonObject;

/**
 * The contacts sync source: the address book (through its adapter) against the contacts the
 * server holds (the SAPI "contact" resource). The storage of the config knows what was sent, its
 * anchor when the last sync ended.
 */
public class ContactSyncSource {

    private static final String TAG_LOG = "ContactSyncSource";

    /** Reset direction: the server's contacts replace the device's. */
    public static final int RESET_SERVER_TO_DEVICE = 0;
    /** Reset direction: the device's contacts replace the server's. */
    public static final int RESET_DEVICE_TO_SERVER = 1;

    private final ContactSourceConfig config;
    private final SourceAdapter adapter;
    private final ContactManager contactManager;

    public ContactSyncSource(ContactSourceConfig config, SourceAdapter adapter, ContactManager contactManager) {
        this.config = config;
        this.adapter = adapter;
        this.contactManager = contactManager;
    }

    public ContactSourceConfig getConfig() {
        return config;
    }

    public ContactStorage getStorage() {
        return config.getStorage();
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    /** The sync anchor; its offset is the end time of the last completed sync, 0 before any. */
    public SyncAnchor getSyncState() {
        return config.getAnchor();
    }

    public int getItemCount() throws IOException {
        return adapter.getItemCount();
    }

    /** The address book now: key to vCard. */
    private Map<String, String> readContacts() throws IOException {
        Map<String, String> contacts = new HashMap<>();
        for (String key : adapter.getAllKeys()) {
            Contact contact = adapter.getContact(key);
            if (contact != null) {
                contacts.put(key, contact.toVCard());
            }
        }
        return contacts;
    }

    private static Map<String, String> hashes(Map<String, String> contacts) {
        Map<String, String> hashes = new HashMap<>();
        for (Map.Entry<String, String> entry : contacts.entrySet()) {
            hashes.put(entry.getKey(), Integer.toHexString(entry.getValue().hashCode()));
        }
        return hashes;
    }

    /** Counts the contacts added, changed or deleted since the last sync. */
    public long updatePendingCount() throws IOException {
        return getStorage().updatePendingCount(hashes(readContacts()));
    }

    /**
     * Runs one sync. A reset towards the device, or a first sync into an empty address book,
     * restores the server's contacts first; a reset towards the server clears what it holds. Then
     * the contacts added or changed since the last sync are sent and the deleted ones removed.
     */
    public synchronized void sync(SapiHandler sapi, int resetDirection) throws IOException, JSONException {
        ContactStorage storage = getStorage();
        boolean firstSync = getSyncState().getOffset() == 0 && storage.getKeys().isEmpty();
        if (resetDirection == RESET_SERVER_TO_DEVICE || (firstSync && adapter.getItemCount() == 0)) {
            restore(sapi, resetDirection == RESET_SERVER_TO_DEVICE);
        } else if (resetDirection == RESET_DEVICE_TO_SERVER) {
            sapi.query("contact", "delete-all", null, null, null, "POST");
            storage.clear();
        }

        Map<String, String> contacts = readContacts();
        Map<String, String> hashes = hashes(contacts);
        List<String> changed = new ArrayList<>(storage.getChangedKeys(hashes));
        int batch = Math.max(1, config.getMaxItems());
        for (int from = 0; from < changed.size(); from += batch) {
            JsonArray items = new JsonArray();
            List<String> keys = changed.subList(from, Math.min(changed.size(), from + batch));
            for (String key : keys) {
                items.put(new JsonObject().putString("key", key).putString("vcard", contacts.get(key)));
            }
            sapi.query("contact", "save", null, null, new JsonObject().put("data", new JsonObject().put("items", items)), "POST");
            for (String key : keys) {
                storage.put(key, hashes.get(key));
            }
        }
        Set<String> deleted = storage.getDeletedKeys(hashes);
        if (!deleted.isEmpty()) {
            sapi.query("contact", "delete", null, null,
                    new JsonObject().put("data", new JsonObject().putArray("keys", deleted)), "POST");
            for (String key : deleted) {
                storage.remove(key);
            }
        }
        storage.updatePendingCount(hashes);
        getSyncState().setOffset(System.currentTimeMillis());
        Logger.info(TAG_LOG, "Contacts synced: " + changed.size() + " sent, " + deleted.size() + " deleted");
    }

    /**
     * Writes the server's contacts into the address book (after removing the adapter's contacts
     * when replacing). They come back with new keys, so the server drops the old ones and the
     * upload that follows sends them under the new ones.
     */
    private void restore(SapiHandler sapi, boolean replace) throws IOException, JSONException {
        JsonObject response = sapi.query("contact", "list", null, null, null, "GET");
        JsonArray items = response.has("data") && response.getJsonObject("data").has("items")
                ? response.getJsonObject("data").getJsonArray("items") : new JsonArray();
        if (replace) {
            adapter.deleteAll();
            getStorage().clear();
        }
        List<String> oldKeys = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JsonObject item = items.getJsonObject(i);
            try {
                adapter.addContact(Contact.fromVCard(item.getString("vcard")));
            } catch (ParseException e) {
                Logger.errorWithCause(TAG_LOG, "Skipping a contact that cannot be read", e);
            }
            oldKeys.add(item.getString("key"));
        }
        adapter.commit();
        if (!oldKeys.isEmpty()) {
            sapi.query("contact", "delete", null, null,
                    new JsonObject().put("data", new JsonObject().putArray("keys", oldKeys)), "POST");
        }
    }
}
