/*
 * A mutable holder whose properties are each read and written through their own getter and setter,
 * with no checks and no required call order. Until set, every object property is null and
 * maxGuidSize is 0.
 */
package syncconfig;

import java.util.Vector;

/**
 * Describes one data store of the device: its name, the content it receives and sends, the sync
 * types it supports, the longest key it uses and its filters.
 */
public class DataStoreInfo {

    private SourceReference sourceReference;
    private ContentTypeInfo receivePreference;
    private ContentTypeInfo transmitPreference;
    /**
     * Null until set, so a caller must not expect the empty Vector that a new SyncCapabilities
     * holds on its own.
     */
    private SyncCapabilities syncCapabilities;
    /**
     * The setter accepts any long, negative values included.
     */
    private long maxGuidSize;
    /**
     * A raw Vector, so element types are not checked; setFilters keeps the given reference, so
     * later changes to that Vector show through getFilters.
     */
    private Vector filters;

    public SourceReference getSourceReference() {
        return sourceReference;
    }

    public void setSourceReference(SourceReference sourceReference) {
        this.sourceReference = sourceReference;
    }

    public ContentTypeInfo getReceivePreference() {
        return receivePreference;
    }

    public void setReceivePreference(ContentTypeInfo receivePreference) {
        this.receivePreference = receivePreference;
    }

    public ContentTypeInfo getTransmitPreference() {
        return transmitPreference;
    }

    public void setTransmitPreference(ContentTypeInfo transmitPreference) {
        this.transmitPreference = transmitPreference;
    }

    public SyncCapabilities getSyncCapabilities() {
        return syncCapabilities;
    }

    public void setSyncCapabilities(SyncCapabilities syncCapabilities) {
        this.syncCapabilities = syncCapabilities;
    }

    public long getMaxGuidSize() {
        return maxGuidSize;
    }

    public void setMaxGuidSize(long maxGuidSize) {
        this.maxGuidSize = maxGuidSize;
    }

    public Vector getFilters() {
        return filters;
    }

    public void setFilters(Vector filters) {
        this.filters = filters;
    }
}
