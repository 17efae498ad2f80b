/*
 * Loads one label's item section from the remote API, sorts it, and answers index queries from
 * that section. The guid must be set once through setLabelGuid before load. Every index accessor
 * except getItemsCount reads the loaded list, so they need a successful load first. Sorting uses
 * the criterion chosen through a setter if there is one, and otherwise one picked from the label
 * text. getItem fetches an item's full JSON through one of two loader calls, chosen by the filter
 * flag, and builds the item with CollectionItemFactory.
 */
package com.gallavio.client.collection;

import json.JsonObject;

import app.collection.ItemRecord;
import app.collection.ItemSection;
import app.network.MediaRemoteApi;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.Collections;

public class LabelCollection implements ItemCollection {

    /**
     * Null until a load succeeds. getItemsCount reports 0 while it is null; the other index
     * accessors would throw NullPointerException.
     */
    private ItemSection items;

    private String labelGuid = null;
    /**
     * Set together with the guid. It is passed to fetchAlbum and decides which loader call getItem
     * uses.
     */
    private boolean filterByGuid = false;
    private final MediaRemoteApi loader;
    /**
     * Null means sort by label text. It is set only through the two setters at the end of the
     * class.
     */
    private CustomSortingCriteria sortingCriteria;

    public LabelCollection(MediaRemoteApi loader) {
        this.loader = loader;
    }

    private enum CustomSortingCriteria {
        CREATION_DATE,
        UPLOAD_DATE
    }

    private static String loadErrorMessage() {
        return "Error loading the label items";
    }

    /**
     * Puts the earlier start time first when both are present. Ties, or a missing start time, fall
     * back to the collection end time, largest first.
     */
    private static int compareByCreationDate(ItemRecord p1, ItemRecord p2) {
        if (p1.getStartTime() != null && p2.getStartTime() != null) {
            int startTimeCompare = p1.getStartTime().compareTo(p2.getStartTime());
            if (startTimeCompare != 0) {
                return startTimeCompare;
            }
        }
        // The arguments are swapped here to sort descending: end times 9 and 5 put the item with 9
        // first.
        return Long.compare(p2.getCollection().getEndTime(), p1.getCollection().getEndTime());
    }

    /**
     * Unlike the other two comparators, this one orders by end time descending, latest first,
     * before the shared fallback.
     */
    private static int compareByModifiedDate(ItemRecord p1, ItemRecord p2) {
        if (p2.getEndTime() != null && p1.getEndTime() != null) {
            int modifiedTimeCompare = p2.getEndTime().compareTo(p1.getEndTime());
            if (modifiedTimeCompare != 0) {
                return modifiedTimeCompare;
            }
        }
        return Long.compare(p2.getCollection().getEndTime(), p1.getCollection().getEndTime());
    }

    /**
     * Ascending by modified time when both are present, then the shared descending end-time
     * fallback.
     */
    private static int compareByUploadDate(ItemRecord p1, ItemRecord p2) {
        if (p1.getModifiedTime() != null && p2.getModifiedTime() != null) {
            int uploadTimeCompare = p1.getModifiedTime().compareTo(p2.getModifiedTime());
            if (uploadTimeCompare != 0) {
                return uploadTimeCompare;
            }
        }
        return Long.compare(p2.getCollection().getEndTime(), p1.getCollection().getEndTime());
    }

    private static String sortErrorMessage() {
        return "Error sorting the collection: no sort will be applied";
    }

    private void sortByCreationDate() {
        Collections.sort(items.getItems(), (p1, p2) -> compareByCreationDate(p1, p2));
    }

    private void sortByModifiedDate() {
        Collections.sort(items.getItems(), (p1, p2) -> compareByModifiedDate(p1, p2));
    }

    private void sortByUploadDate() {
        Collections.sort(items.getItems(), (p1, p2) -> compareByUploadDate(p1, p2));
    }

    /**
     * Any exception from a comparator or from reading the label text is logged here, so load still
     * reports success.
     */
    private void applySorting() {
        try {
            if (sortingCriteria != null) {
                if (CustomSortingCriteria.CREATION_DATE.equals(sortingCriteria)) {
                    sortByCreationDate();
                } else if (CustomSortingCriteria.UPLOAD_DATE.equals(sortingCriteria)) {
                    sortByUploadDate();
                }
            } else {
                // Label text "gallery" sorts by creation date and "docs" by end date; any other
                // label keeps the fetched order. A null label text throws here and is caught
                // below.
                if (items.getLabelText().equals("gallery")) {
                    sortByCreationDate();
                } else if (items.getLabelText().equals("docs")) {
                    sortByModifiedDate();
                }
            }
        } catch (Exception e) {
            Logger.errorWithCause("LabelCollection", LabelCollection::sortErrorMessage, e);
        }
    }

    @Override
    public LoadCollectionResult load() throws Exception {
        // A blank or unset guid is a caller error, so it escapes as a checked exception instead of
        // becoming an error result.
        if (StringUtil.isBlank(labelGuid)) {
            throw new Exception("Cannot call 'load' without a valid Label guid: call setlabelGuid");
        }

        try {
            items = loader.fetchAlbum(labelGuid, filterByGuid);
            applySorting();
            return new LoadCollectionResult();
        } catch (Exception e) {
            Logger.errorWithCause("LabelCollection", LabelCollection::loadErrorMessage, e);
            return new LoadCollectionResult(LoadCollectionResult.Status.Error, "label_collection_load_error");
        }
    }

    @Override
    public CollectionItem getItem(int index) {
        JsonObject item = null;
        // The filter flag picks saveItem with the label guid, or updateItem without it. Both take
        // the item's end time and the property names to fetch. A null reply gives a null item.
        if (filterByGuid) {
            item = loader.saveItem(getItemData(index).getEndTime(), CollectionItemProperties.propertyNames,
                    labelGuid);
        } else {
            item = loader.updateItem(getItemData(index).getEndTime(),
                    CollectionItemProperties.propertyNames);
        }
        if (item != null) {
            return CollectionItemFactory.create(item);
        }
        return null;
    }

    @Override
    public double getItemScore(int index) {
        return items.getItems().get(index).getScore();
    }

    @Override
    public String getItemKey(int index) {
        return items.getItems().get(index).getDescription();
    }

    @Override
    public ItemInfo getItemData(int index) {
        return items.getItems().get(index).getCollection();
    }

    @Override
    public String getItemGuid(int index) {
        return items.getItems().get(index).getThumbnailUrl();
    }

    @Override
    public ViewTypes.ViewType getItemViewType(int index) {
        return items.getItems().get(index).getViewType();
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.getItems().size();
    }

    @Override
    public String getItemTag(int index) {
        return items.getItems().get(index).getAuthor();
    }

    public String getLabelGuid() {
        return labelGuid;
    }

    /**
     * Rejects a blank guid and any second call, so one collection serves exactly one label.
     */
    public void setLabelGuid(String labelGuid, boolean filterByGuid) throws Exception {
        if (StringUtil.isBlank(labelGuid)) {
            throw new IllegalArgumentException("argument 'labelGuid' cannot be null or empty");
        }
        if (this.labelGuid != null) {
            throw new Exception("setLabelGuid method can be called only once");
        }
        this.labelGuid = labelGuid;
        this.filterByGuid = filterByGuid;
    }

    /**
     * A criterion set here takes effect at the next load, because sorting happens only there.
     */
    public void setCreationDateSorting() {
        sortingCriteria = CustomSortingCriteria.CREATION_DATE;
    }

    public void setUploadDateSorting() {
        sortingCriteria = CustomSortingCriteria.UPLOAD_DATE;
    }
}
