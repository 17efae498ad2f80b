/*
 * Holds the settings of one media library query as a mutable bean: flags, counts, bit masks, a
 * predicate set, a property set, a sort option, and an optional group, device and key. The copy
 * constructor lets a caller derive a variant without touching the source, and withModeAdjustments
 * builds such a copy with its filters narrowed for the group mode. Many getters in the second half
 * read the same fields under other names, so a value set through one setter shows through several
 * accessors.
 */
package com.altarel.IMP.ui.viewcontroller;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.PropertySet;

import java.util.HashSet;
import java.util.Set;

import app.media4.MediaPropertyPredicate;
import app.media4.SortOption;

/**
 * Describes a media content query.
 */
public final class MediaContentQueryDescriptor {
    // Private members.
    private boolean includeSubgroups;
    private boolean requiresSync;
    private boolean shuffle;
    private boolean prefetch;
    private boolean distinct;
    private boolean flat;
    private boolean ascending;
    private boolean cacheable;
    private boolean allowDuplicates;
    private boolean reverse;
    private int groupMode;
    private int limitOffset;
    private int limit;
    private int skipCount;
    private int typeFilter;
    private int mediaType;
    private int fieldMask;
    private boolean includeUnavailable;
    private Set<MediaPropertyPredicate> entityTypes;
    private MediaItemGroup group;
    private String searchText;
    private int sectionIndex;
    private Object userData;
    private Device device;
    private SortOption sortOrder;
    private PropertySet properties;
    private int maxItems;
    private String label;

    // Constructors.

    public MediaContentQueryDescriptor() {
        // mediaType 1 leaves includesStories false until bit 3 or 4 is set. typeFilter -1 has
        // every bit set, so a mode adjustment keeps exactly the bits of its mask.
        super();

        mediaType = 1;
        fieldMask = 0x8403;
        includeUnavailable = true;
        typeFilter = -1;
        skipCount = 0;
        limit = 0;
        groupMode = 0;
        sortOrder = new SortOption(0, false);
        entityTypes = new HashSet<MediaPropertyPredicate>();
        sectionIndex = 0;
        properties = new PropertySet();
        maxItems = -1;
        ascending = true;
        cacheable = true;
        limitOffset = 0;
    }

    public MediaContentQueryDescriptor(MediaContentQueryDescriptor descriptor) {
        super();

        // The predicate set is rebuilt as a new HashSet, so adding or removing predicates on the
        // copy leaves the source's set alone. The predicates themselves, sortOrder, group, device
        // and userData are shared. The fields declared after getGroup are not copied and keep
        // their defaults.
        userData = descriptor.userData;
        mediaType = descriptor.mediaType;
        fieldMask = descriptor.fieldMask;
        typeFilter = descriptor.typeFilter;
        limit = descriptor.limit;
        skipCount = descriptor.skipCount;
        groupMode = descriptor.groupMode;
        sortOrder = descriptor.sortOrder;
        searchText = descriptor.searchText;
        entityTypes = new HashSet<MediaPropertyPredicate>(descriptor.entityTypes);
        sectionIndex = descriptor.sectionIndex;
        includeUnavailable = descriptor.includeUnavailable;
        device = descriptor.device;
        group = descriptor.group;
        includeSubgroups = descriptor.includeSubgroups;
        requiresSync = descriptor.requiresSync;
        prefetch = descriptor.prefetch;
        distinct = descriptor.distinct;
        flat = descriptor.flat;
        ascending = descriptor.ascending;
        cacheable = descriptor.cacheable;
        allowDuplicates = descriptor.allowDuplicates;
        reverse = descriptor.reverse;
        limitOffset = descriptor.limitOffset;
        shuffle = descriptor.shuffle;
        properties = new PropertySet(descriptor.properties);
        maxItems = descriptor.maxItems;
        label = descriptor.label;
    }

    // Public methods.

    public String getSearchText() {
        return searchText;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getLimit() {
        return limit;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public @NonNull PropertySet getProperties() {
        return properties;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getLimitOffset() {
        return limitOffset;
    }

    /**
     * Returns the live set, so adding to it changes this descriptor's predicates; getPredicates
     * returns the same set.
     */
    public Set<MediaPropertyPredicate> getEntityTypes() {
        return entityTypes;
    }

    public boolean isIncludeUnavailable() {
        return includeUnavailable;
    }

    public SortOption getSortOrder() {
        return sortOrder;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public Object getUserData() {
        return userData;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isIncludeSubgroups() {
        return includeSubgroups;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFieldMask(int fieldMask) { this.fieldMask = fieldMask; }

    /**
     * Stores a new PropertySet built from the argument rather than the argument itself, while
     * getProperties hands out the stored instance.
     */
    public void setProperties(@NonNull PropertySet properties) { this.properties = new PropertySet(properties); }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void setSortOrder(SortOption sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setReverse(boolean reverse) { this.reverse = reverse; }

    public boolean isRequiresSync() {
        return requiresSync;
    }

    public void setGroupMode(int groupMode) { this.groupMode = groupMode; }

    public void setIncludeSubgroups(boolean includeSubgroups) { this.includeSubgroups = includeSubgroups; }

    public boolean isReverse() {
        return reverse;
    }

    public void setLimit(int limit) { this.limit = limit; }

    public void setShuffle(boolean shuffle) { this.shuffle = shuffle; }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setTypeFilter(int typeFilter) { this.typeFilter = typeFilter; }

    public void setIncludeUnavailable(boolean includeUnavailable) { this.includeUnavailable = includeUnavailable; }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setMediaType(int mediaType) { this.mediaType = mediaType; }

    public void setAscending(boolean ascending) { this.ascending = ascending; }

    public boolean isPrefetch() {
        return prefetch;
    }

    public Device getDevice() {
        return device;
    }

    public int getFieldMask() {
        return fieldMask;
    }

    public int getGroupMode() {
        return groupMode;
    }

    // Returns a copy whose filters are narrowed for the current group mode, with the mode reset to 0.
    public MediaContentQueryDescriptor withModeAdjustments() {
        MediaContentQueryDescriptor newDescriptor = new MediaContentQueryDescriptor(this);
        // Tests bit 0 of mediaType, and bits 1 to 4 are cleared only when it is set. Mode 1 keeps
        // typeFilter bits 8 to 15 and mode 2 keeps only bit 16; other modes copy the filters
        // unchanged. With the defaults, typeFilter -1 and mediaType 1, mode 1 gives 0xff00 and
        // mode 2 gives 0x10000, and mediaType stays 1; a mediaType of 0x1f would become 0x01.
        boolean containsVideo = (getMediaType() & 1) != 0;

        switch (groupMode) {
            case 1: {
                newDescriptor.setTypeFilter(typeFilter & 0xff00);

                if (containsVideo) {
                    newDescriptor.setMediaType(mediaType & ~0x1e);
                }

                break;
            }

            case 2: {
                newDescriptor.setTypeFilter(typeFilter & 0x10000);

                if (containsVideo) {
                    newDescriptor.setMediaType(mediaType & ~0x1e);
                }

                break;
            }

            default:
                break;
        }

        // Resetting the mode means a second call on the result changes nothing further.
        newDescriptor.setGroupMode(0);

        return newDescriptor;
    }

    public MediaItemGroup getGroup() {
        return group;
    }

    // Read by MediaContentQuery and the content view controllers under the query's own names.
    // The field mask holds the device types the query covers, mediaType the query stages (bit 0
    // items, bits 1-2 highest fidelity, bits 3-4 stories), typeFilter the media types, userData
    // the caller's key, flat the expansion of groups into their items.
    private int shareMode;
    private int rootAlbumType;
    private int vendOrigin;
    private String storageType;
    private boolean hiddenAndDeleted;
    private boolean ignoreInProgressShareAggregates;
    private boolean transfers;
    private boolean transferred;
    // true asks for hidden items alone (FLAGS_HIDDEN set); includeUnavailable is about devices, not this
    private boolean hiddenOnly;

    /**
     * getKey and setKey read and write userData, the same field as getUserData and setUserData.
     */
    public Object getKey() {
        return userData;
    }

    public void setKey(Object key) {
        this.userData = key;
    }

    /**
     * Both device accessors return fieldMask unchanged, and isDeviceIndependent is true only when
     * it is 0, which the default 0x8403 is not.
     */
    public int getDeviceTypeMask() {
        return fieldMask;
    }

    public int getDeviceScope() {
        return fieldMask;
    }

    public boolean isDeviceIndependent() {
        return fieldMask == 0;
    }

    /**
     * Returns includeUnavailable, which is true by default.
     */
    public boolean usesAllDevices() {
        return includeUnavailable;
    }

    public boolean isVisibleOnly() {
        return hiddenOnly;
    }

    /**
     * getModes and getMediaKind both return the raw mediaType.
     */
    public int getModes() {
        return mediaType;
    }

    public int getMediaKind() {
        return mediaType;
    }

    public boolean includesStories() {
        // True when bit 3 or 4 is set: 0x08 or 0x10 yields true, while the default 1 yields false.
        return (mediaType & 0x18) != 0;
    }

    /**
     * Both return typeFilter, whose default -1 has every bit set.
     */
    public int getMediaTypes() {
        return typeFilter;
    }

    public int getContentFilter() {
        return typeFilter;
    }

    public SortOption getSortOption() {
        return sortOrder;
    }

    public Set<MediaPropertyPredicate> getPredicates() {
        return entityTypes;
    }

    public MediaItemGroup getRootAlbum() {
        return group;
    }

    public boolean includesSubAlbums() {
        return includeSubgroups;
    }

    /**
     * expandsGroups and includesGroups are always opposite, both read from flat, which starts
     * false, so groups are included by default.
     */
    public boolean expandsGroups() {
        return flat;
    }

    public boolean includesGroups() {
        return !flat;
    }

    // set through setShuffle by the sectioned lists (featured tracks, media grid)
    public boolean generatesSections() {
        return shuffle;
    }

    /**
     * Returns label, which the copy constructor carries over.
     */
    public String getCollectionId() {
        return label;
    }

    public int getShareMode() {
        return shareMode;
    }

    public int getRootAlbumType() {
        return rootAlbumType;
    }

    public int getVendOrigin() {
        return vendOrigin;
    }

    public String getStorageType() {
        return storageType;
    }

    public boolean includesHiddenAndDeleted() {
        return hiddenAndDeleted;
    }

    public boolean ignoresInProgressShareAggregates() {
        return ignoreInProgressShareAggregates;
    }

    public boolean includesTransfers() {
        return transfers;
    }

    public boolean includesTransferred() {
        return transferred;
    }
}
