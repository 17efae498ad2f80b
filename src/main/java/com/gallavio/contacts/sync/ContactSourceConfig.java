package com.gallavio.contacts.sync;

import com.gallavio.contacts.syncml.spds.ContactStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The persisted configuration of the contacts sync source: its name, limits, the storage of its
 * synced items and its sync state. read and write use the same field order.
 */
public interface ContactSourceConfig {

    String getName();

    void setAuthType(String authType);

    void setMaxItems(int maxItems);

    int getMaxItems();

    void setStorage(ContactStorage storage);

    ContactStorage getStorage();

    app.sapi.SyncAnchor getAnchor();

    /** The part of the configuration that a reset clears (the sync state). */
    ContactSourceConfig getSyncSourceConfig();

    /** Forgets the sync state: the anchor and the synced items. */
    void reset();

    void read(DataInputStream in) throws IOException;

    void write(DataOutputStream out) throws IOException;
}
