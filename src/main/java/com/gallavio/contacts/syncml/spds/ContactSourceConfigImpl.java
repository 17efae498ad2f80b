/*
 * Adds contacts settings to SyncSourceConfig and saves them as one stream: first the base fields,
 * then the auth type, then the ContactStorage map and pending count. read must consume the fields
 * in the same order that write produced them. reset clears both the anchor and the stored hashes.
 * After that, getChangedKeys finds no matching hash for any contact and reports every key of the
 * address book as changed.
 */
package com.gallavio.contacts.syncml.spds;

import app.sapi.SyncAnchor;
import app.sync.model.SyncSourceConfig;

import com.gallavio.contacts.sync.ContactSourceConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import syncconfig.DataStoreInfo;

/**
 * The contacts source configuration: the source config (uri, remote uri, limits, anchor) with the
 * auth type, the data store description and the storage of the synced items. The anchor's offset
 * is the time of the last completed sync.
 */
public class ContactSourceConfigImpl extends SyncSourceConfig implements ContactSourceConfig {

    private final String type;
    private final DataStoreInfo dataStoreInfo;
    private String authType;
    private ContactStorage storage = new ContactStorage();

    public ContactSourceConfigImpl(String name, String type, String remoteUri, DataStoreInfo dataStoreInfo) {
        super(name, remoteUri, type);
        this.type = type;
        this.dataStoreInfo = dataStoreInfo;
        // A fresh SyncAnchor is set at once, so the cast in getAnchor holds from the start.
        setAnchor(new SyncAnchor());
    }

    @Override
    public String getName() {
        // The name is the source uri held by the base class, not a separate field.
        return getSourceUri();
    }

    public String getType() {
        return type;
    }

    public DataStoreInfo getDataStoreInfo() {
        return dataStoreInfo;
    }

    public String getAuthType() {
        return authType;
    }

    @Override
    public void setAuthType(String authType) {
        this.authType = authType;
    }

    @Override
    public void setStorage(ContactStorage storage) {
        this.storage = storage;
    }

    @Override
    public ContactStorage getStorage() {
        return storage;
    }

    @Override
    public SyncAnchor getAnchor() {
        return (SyncAnchor) super.getAnchor();
    }

    @Override
    public ContactSourceConfig getSyncSourceConfig() {
        return this;
    }

    @Override
    public void reset() {
        getAnchor().reset();
        storage.clear();
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        readFrom(in);
        // write stores a null auth type as an empty string, so after a read authType is empty
        // rather than null.
        authType = in.readUTF();
        storage.readFrom(in);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        writeTo(out);
        out.writeUTF(authType == null ? "" : authType);
        storage.writeTo(out);
    }
}
