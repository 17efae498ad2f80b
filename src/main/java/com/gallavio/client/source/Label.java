/*
 * Holds one label's metadata: ids, name, shared-set id, origin string, cover, type, item count and
 * collaborative flag. It also derives display data from that metadata. buildDateRange scans the
 * item-label membership table for this label's rows and resolves each item in a source table to
 * find the earliest and latest creation dates. getDateRepresentation formats that range once and
 * caches the text. If getDateRepresentation runs before buildDateRange has set a range, it caches
 * and keeps returning an empty string. Counter and owner strings come from a MessageResolver, the
 * label owner from LabelUsersRepository, and capabilities from the origin parsed as Labels.Origin.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.label.model.Cover;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.collection.NamedItem;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.joda.time.DateTime;

public class Label implements Serializable {

    private static final long serialVersionUID = 2865761305301366115L;
    private static final String TAG_LOG = "Label";

    /**
     * Cached output of getDateRepresentation; null means not computed yet.
     */
    private String dateRepresentation;
    /**
     * Earliest and latest creation dates of the label's items; stays null until buildDateRange
     * finds at least one item.
     */
    private Pair<DateTime, DateTime> range;
    private Cover cover;
    protected long id;
    protected String guid;
    protected String name;
    /**
     * -1 marks a label that is not in a shared set; haveBeenShared tests for it.
     */
    protected long setId;
    protected String origin;

    private String labelType;

    protected int itemsCount;
    private boolean isCollaborative;

    /**
     * Leaves every field at its default, so setId is 0 and haveBeenShared returns true until
     * setSetId is called.
     */
    protected Label() {
    }

    /**
     * Actions an origin may allow; isSupported checks them against the origin's capability set.
     */
    public enum Capability implements Serializable {
        ADD_ITEMS_TO_LABEL, REMOVE_ITEMS_FROM_LABEL, DELETE_LABEL
    }

    /**
     * Creates a label whose cover is given only by the id of the cover item.
     */
    @Deprecated
    public Label(long id, String guid, String name, Long setId,
                 String origin, long coverItemId, String labelType, int itemsCount,
                 boolean isCollaborative) {
        // Delegates with a null cover, then replaces it with a Cover that holds only coverItemId.
        this(id, guid, name, setId,
                origin, (Cover) null, labelType, itemsCount,
                isCollaborative);
        Cover cover = new Cover();
        cover.setCoverItemId(coverItemId);
        this.cover = cover;
    }

    /**
     * Stores the enum's string form, the same form that getLabelItemsAndState compares origins
     * against.
     */
    public void setOrigin(Labels.Origin origin) {
        this.origin = origin.toString();
    }

    public Label(long id, String guid, String name, Long setId,
                 String origin, Cover cover, String labelType,
                 int itemsCount, boolean isCollaborative) {
        this.id = id;
        this.guid = guid;
        this.name = name;
        // A null setId becomes -1, the "not shared" marker.
        this.setId = setId != null ? setId : -1;
        this.origin = origin;
        this.cover = cover;
        this.labelType = labelType;
        this.itemsCount = itemsCount;
        this.isCollaborative = isCollaborative;
    }

    public Label(long id, String name, String labelType) {
        // Builds an unshared label with no guid, origin or cover and zero items.
        this(id, null, name, Long.valueOf(-1L), null, null, labelType, 0, false);
    }

    public Label(long id, String name) {
        this(id, null, name, Long.valueOf(-1L), null, null, null, 0, false);
    }

    private String getCurrentUserId() {
        return Controller.getInstance().getProfileHelper().getUserId();
    }

    /**
     * Collects the creation date of each member item, sorts the dates and keeps the first and last
     * as range. For example, dates 5, 2 and 9 give the range (2, 9). Any exception is logged and
     * leaves range unchanged.
     */
    public void buildDateRange(SyncSource source) {
        Table itemLabelTable = Controller.getInstance().getLabels().getItemLabelTable();
        TableFilter filter = itemLabelTable.newChange();
        // Narrows the query to membership rows whose label_id column matches this label's id.
        filter.addCondition(
                itemLabelTable.getColumnIndex("label_id"),
                true,
                0,
                getId());

        Cursor2 cursor = null;
        List<DateTime> dateList = new ArrayList();

        try {
            itemLabelTable.open();
            cursor = itemLabelTable.queryFiltered(filter);

            while (cursor.hasMoreElements()) {
                Record row = cursor.nextElement();
                String itemGuid = row.getString(
                        itemLabelTable.getColumnIndex("item_guid"));
                // A row with no item guid is logged and skipped. The next check skips, without
                // logging, an item missing from the source table.
                if (itemGuid == null) {
                    Logger.errorWith(TAG_LOG, () -> "Item guid from labels_membership is null! label_id: " + getId());
                    continue;
                }
                Record item = MediaMetadataUtils.findItemByGuid(itemGuid, source.getTable());
                if (item == null) {
                    continue;
                }

                // Joda's DateTime(long) reads the stored value as epoch milliseconds.
                long creationDateL = item.getLong(item.getColumnIndex("creation_date"));
                DateTime creationDate = new DateTime(creationDateL);
                dateList.add(creationDate);
            }

            // With no dates found, range keeps its previous value, which is null if it was never
            // built.
            if (dateList.size() > 0) {
                Collections.sort(dateList);
                DateTime min = dateList.get(0);
                DateTime max = dateList.get(dateList.size() - 1);
                range = new Pair(min, max);
            } else {
                Logger.errorWith(TAG_LOG, () -> "Failed to compute date range, label is empty");
            }
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, () -> "Failed to compute date range", ex);
        } finally {
            // The cursor is closed in finally, so it is released even when iteration throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cover getCover() {
        return cover;
    }

    public long getCoverId() {
        // Returns 0 when the label has no cover object.
        if(cover != null) {
            return cover.getCoverItemId();
        } else {
            return 0;
        }
    }

    /**
     * Looks for a cover id in order: this label's own non-zero cover id, then the cover
     * CoverRepository stores for this label's id, then 0. An item lookup happens only for a
     * positive id; otherwise the method returns null.
     */
    public Record getCoverItemTuple(BaseSource itemSet) {
        long coverId;
        if ((getCover() != null) && (getCover().getCoverItemId() != 0)) {
            coverId = getCover().getCoverItemId();
        } else {
            Cover cover = CoverRepository.getInstance().getCover(getId());
            if (cover != null) {
                coverId = cover.getCoverItemId();
            } else {
                coverId = 0;
            }
        }

        if (coverId > 0) {
            return MediaMetadataUtils.findItemById(coverId, itemSet.getTable());
        }

        return null;
    }

    /**
     * Returns the cached text when present. Otherwise it builds "" for a missing range, or a
     * formatted date range.
     */
    public String getDateRepresentation() {
        if (dateRepresentation != null) {
            return dateRepresentation;
        }

        if (range == null) {
            dateRepresentation = "";
        } else {
            DateTime from = range.getFirst();
            DateTime to = range.getSecond();

            MessageResolver messageResolver = Controller.getInstance().getStorage();
            // When all items share one creation instant, from equals to, and a single date is
            // shown instead of a range.
            if (!to.equals(from)) {
                dateRepresentation = messageResolver.formatDateRange(from.getMillis(), to.getMillis());
            } else {
                dateRepresentation = messageResolver.formatDate(to.getMillis());
            }
        }

        return dateRepresentation;
    }

    public String getGuid() {
        return guid;
    }

    public long getId() {
        return id;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    /**
     * A label that is shared or has a non-default origin gets the item counter plus owner info
     * when a non-blank owner is found. Failing that, it gets "joined" for SHARED origin, "shared"
     * for a set id, or the bare counter. A default-origin, unshared label gets the counter plus
     * "private". For example, origin DEFAULT with setId -1 takes the last return.
     */
    public String getLabelItemsAndState(MessageResolver messageResolver, boolean showIfMine) {
        if (haveBeenShared() || !Labels.Origin.DEFAULT.toString().equals(origin)) {
            try {
                NamedItem owner = LabelUsersRepository.getInstance().getOwnerByLabelId(id);

                if (owner != null && StringUtil.isNotBlank(owner.toString())) {
                    return messageResolver.getQuantityString("labels_view_counter", itemsCount) + " " + getOwnerInfoString(owner, messageResolver, showIfMine);
                }
            } catch (IOException ie) {
                Logger.errorWithCause(TAG_LOG, () -> "Error getting the info of the label owner", ie);
            }

            if (Labels.Origin.SHARED.toString().equals(origin)) {
                return messageResolver.getQuantityString("labels_view_counter", itemsCount) + " " + messageResolver.getStringWithSuffix("labels_view_joined", labelType);
            }

            if (haveBeenShared()) {
                return messageResolver.getQuantityString("labels_view_counter", itemsCount) + " " + messageResolver.getStringWithSuffix("labels_view_shared", labelType);
            }
            return messageResolver.getQuantityString("labels_view_counter", itemsCount);
        }
        return messageResolver.getQuantityString("labels_view_counter", itemsCount) + " " + messageResolver.getStringWithSuffix("labels_view_private", labelType);
    }

    public String getLabelType() {
        return labelType;
    }

    public String getName() {
        return name;
    }

    public String getOrigin() {
        return origin;
    }

    /**
     * Compares the owner's tag with the current user id. For the current user it returns the
     * "mine" text, or "" when showIfMine is false, which leaves the caller's counter followed by a
     * trailing space. For anyone else it returns the owner text. In both templates ${USER} is
     * replaced by the owner's toString.
     */
    public String getOwnerInfoString(NamedItem owner, MessageResolver messageResolver, boolean showIfMine) {
        if (owner.getTag().equals(getCurrentUserId())) {
            if(showIfMine) {
                return StringUtil.replaceAllOccurrences(
                        messageResolver.getStringWithSuffix("labels_view_owner_info_mine", labelType),
                        "${USER}",
                        owner.toString());
            } else {
                return "";
            }
        } else {
            return StringUtil.replaceAllOccurrences(
                    messageResolver.getStringWithSuffix("labels_view_owner_info", labelType),
                    "${USER}",
                    owner.toString());
        }
    }

    public Pair<DateTime, DateTime> getRange() {
        return range;
    }

    public long getSetId() {
        return setId;
    }

    /**
     * Returns true for any setId other than -1, including 0.
     */
    public boolean haveBeenShared() {
        return setId != -1;
    }

    /**
     * Requires both the add and the remove capability; either one alone returns false.
     */
    public boolean isAddAndRemoveItemsSupported() {
        return isSupported(Capability.ADD_ITEMS_TO_LABEL)
                && isSupported(Capability.REMOVE_ITEMS_FROM_LABEL);
    }

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public boolean isDefaultOrigin() {
        return Labels.isDefaultOrigin(origin);
    }

    public boolean isFace() {
        return Labels.isFaceOrigin(origin);
    }

    public boolean isHighlight() {
        return Labels.isItemOrigin(origin);
    }

    /**
     * An origin that Labels.Origin.from rejects supports no capability.
     */
    public boolean isSupported(Capability capability) {
        try {
            return Labels.Origin.from(origin).getCapabilities().contains(capability);
        } catch (Labels.Origin.InvalidOriginException e) {
            return false;
        }
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    /**
     * Creates an empty Cover first when none exists, so the id can be set on a label built without
     * a cover.
     */
    public void setCoverId(long coverId) {
        if(cover == null) {
            cover = new Cover();
        }
        cover.setCoverItemId(coverId);
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setSetId(long setId) {
        this.setId = setId;
    }

    /**
     * Omits cover, type, item count and collaborative flag.
     */
    @Override
    public String toString() {
        return "Label [id=" + id + ", name=" + name + ", guid=" + guid
                + ", setId=" + setId + ", origin=" + origin + "]";
    }
}
