package com.gallavio.contacts.syncml.spds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the server holds of the contacts source: for each synced key, the hash of the vCard sent.
 * Compared with the address book it tells the items waiting to be sent.
 */
public class ContactStorage {

    private final Map<String, String> synced = new HashMap<>();
    private long pendingCount;

    /** The keys that are new or changed in current (key to vCard hash). */
    public synchronized Set<String> getChangedKeys(Map<String, String> current) {
        Set<String> changed = new HashSet<>();
        for (Map.Entry<String, String> entry : current.entrySet()) {
            if (!entry.getValue().equals(synced.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /** The synced keys that current no longer has. */
    public synchronized Set<String> getDeletedKeys(Map<String, String> current) {
        Set<String> deleted = new HashSet<>(synced.keySet());
        deleted.removeAll(current.keySet());
        return deleted;
    }

    /** Counts and remembers the items of current waiting to be sent. */
    public synchronized long updatePendingCount(Map<String, String> current) {
        pendingCount = getChangedKeys(current).size() + getDeletedKeys(current).size();
        return pendingCount;
    }

    public synchronized long getPendingCount() {
        return pendingCount;
    }

    public synchronized void put(String key, String hash) {
        synced.put(key, hash);
    }

    public synchronized void remove(String key) {
        synced.remove(key);
    }

    public synchronized Set<String> getKeys() {
        return new HashSet<>(synced.keySet());
    }

    public synchronized void clear() {
        synced.clear();
        pendingCount = 0;
    }

    public synchronized void readFrom(DataInputStream in) throws IOException {
        synced.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            synced.put(in.readUTF(), in.readUTF());
        }
        pendingCount = in.readLong();
    }

    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(synced.size());
        for (Map.Entry<String, String> entry : synced.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue());
        }
        out.writeLong(pendingCount);
    }
}
