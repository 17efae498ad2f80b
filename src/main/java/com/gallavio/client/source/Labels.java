/*
 * Keeps the local label store: the "labels" table, built from parallel column and flag arrays,
 * plus a LabelsMembership that owns the item-label link table. The Origin enum turns stored origin
 * strings into typed values, each with its own capabilities. Reads go through toLabel, which
 * builds a Label from a row. Updates open the table, fetch or create a record by key, set columns
 * and call updateRecord. Several builders return SQL selection and ORDER BY text that joins the
 * labels table to the link table on label_id and _id; values other than item guids are written
 * inline. Most methods that catch errors log them and return empty, false or nothing, while
 * setCollaborative and setLabelSetId log and rethrow.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.SqlInClause;
import com.gallavio.client.storage.Table;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.label.model.Cover;
import com.gallavio.search.SearchConstraints;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import app.dialog.PlatformLocator;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.mediametadata.MediaMetadataUtils;

import app.plugins.SourceManager;

public class Labels {

    /**
     * Column names of the labels table in storage order. columnFlags holds one flag per entry at
     * the same index, so both arrays must be edited together and keep equal length (16 each now).
     */
    static protected final String[] columns = new String[]{
            "_id",
            "name",
            "guid",
            "set_id",
            "item_count",
            "origin",
            "dirty",
            "synchronized",
            "deleted",
            "last_updated",
            "cover_id",
            "suggested",
            "type",
            "collaborative",
            "cover_boundary",
            "created",
    };

    /**
     * Per-column flags passed with columns to createOrUpdateTable; the value at index i belongs to
     * columns[i].
     */
    static protected final int[] columnFlags = new int[]{
            1,
            2,
            0,
            1,
            1,
            0,
            1,
            1,
            1,
            1,
            1,
            1,
            0,
            1,
            0,
            1
    };

    /**
     * Origins whose labels count as item labels for isItemOrigin.
     */
    public static List<Origin> itemOrigins = Arrays.asList(Origin.FLASHBACK, Origin.EVENT);

    private static final String LOG_TAG = "Labels";

    /**
     * Each constant pairs the lowercase string stored in the origin column with the capabilities
     * its labels allow.
     */
    public enum Origin implements Serializable {

        DEFAULT(Constants.OMH, Label.Capability.DELETE_LABEL, Label.Capability.ADD_ITEMS_TO_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        GEOLOCALIZED(Constants.GEOLOCALIZED),
        EVENT(Constants.EVENT, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        FLASHBACK(Constants.FLASHBACK, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL),
        SHARED(Constants.SHARED_LABEL),
        TAGGED(Constants.TAGGED),
        FACE(Constants.FACE, Label.Capability.DELETE_LABEL, Label.Capability.REMOVE_ITEMS_FROM_LABEL);

        private final String name;

        /**
         * Filled once by the constructor; GEOLOCALIZED, SHARED and TAGGED get an empty set.
         */
        private final Set<Label.Capability> capabilities = new HashSet<>();

        Origin(String name, Label.Capability... capabilities) {
            this.name = name;
            this.capabilities.addAll(Arrays.asList(capabilities));
        }

        /**
         * Same value as toString; buildTaggedSelection uses it to write the raw origin string into
         * SQL.
         */
        static String nameOf(Origin origin) {
            return origin.name;
        }

        /**
         * Parses a stored origin case-insensitively: "Flashback" is lowercased to "flashback" and
         * gives FLASHBACK. An empty string maps to DEFAULT, like "omh". Null or unrecognized
         * values throw InvalidOriginException, which the isXOrigin helpers turn into false.
         */
        public static Origin from(String origin) throws
                InvalidOriginException {
            if (origin == null) {
                throw new InvalidOriginException("unsupported null origin");
            }

            switch (origin.toLowerCase()) {
                case Constants.SHARED_LABEL:
                    return SHARED;
                case Constants.OMH:
                case "":
                    return DEFAULT;
                case Constants.EVENT:
                    return EVENT;
                case Constants.FLASHBACK:
                    return FLASHBACK;
                case Constants.GEOLOCALIZED:
                    return GEOLOCALIZED;
                case Constants.TAGGED:
                    return TAGGED;
                case Constants.FACE:
                    return FACE;
                default:
                    throw new InvalidOriginException("unsupported origin " + origin);
            }
        }

        /**
         * Fixed-size list in declaration order.
         */
        public static List<Origin> getAllOrigins() {
            return Arrays.asList(Origin.values());
        }

        /**
         * Returns the constant's own set, not a copy, so a change made by a caller applies to
         * every later use of that origin.
         */
        public Set<Label.Capability> getCapabilities() {
            return capabilities;
        }

        /**
         * Returns the stored origin string, which is why constants such as Origin.SHARED can be
         * appended straight into SQL text in the selection builders.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Thrown by from for null or unknown origin strings.
         */
        public static class InvalidOriginException extends Exception {

            public InvalidOriginException(String detailMessage) {
                super(detailMessage);
            }

        }

        /**
         * The constructor arguments and the case labels in from both use these strings, so they
         * must stay lowercase to match input after toLowerCase.
         */
        public static class Constants implements Serializable {
            public static final String OMH = "omh";
            public static final String EVENT = "event";
            public static final String FLASHBACK = "flashback";
            public static final String GEOLOCALIZED = "geolocalized";
            public static final String SHARED_LABEL = "shared_label";
            public static final String TAGGED = "tagged";
            public static final String FACE = "face";
        }

    }

    // Maps the file types into the label type.
    public static String toCategory(List<String> fileTypes) {
        // Returns null for a null or empty list. A single type maps directly: "picture" or "video"
        // gives "gallery", "audio" gives "music", "file" gives "docs", and anything else gives
        // "collection". With more than one type, only the exact pair picture and video gives
        // "gallery"; for example ["audio","video"] gives "collection".
        String category = null;
        if (fileTypes != null && !fileTypes.isEmpty()) {
            if (fileTypes.size() == 1) {
                switch (fileTypes.get(0)) {
                    case "picture":
                    case "video":
                        category = "gallery";
                        break;
                    case "audio":
                        category = "music";
                        break;
                    case "file":
                        category = "docs";
                        break;
                    default:
                        category = "collection";
                }
            } else if (fileTypes.size() == 2 && fileTypes.contains("picture") && fileTypes.contains("video")) {
                category = "gallery";
            } else {
                category = "collection";
            }
        }
        return category;
    }

    /**
     * True only when the string parses to DEFAULT, that is "omh" in any case or an empty string;
     * null and unknown strings give false instead of throwing.
     */
    public static boolean isDefaultOrigin(String origin) {
        try {
            return Origin.DEFAULT.equals(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isFaceOrigin(String origin) {
        try {
            return Origin.FACE.equals(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * True for origins in itemOrigins, currently "flashback" and "event"; unparseable values give
     * false.
     */
    public static boolean isItemOrigin(String origin) {
        try {
            return itemOrigins.contains(Origin.from(origin));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Created or updated on every construction of Labels. It uses the static columns and
     * columnFlags, which are initialized before this instance field.
     */
    protected Table table = PlatformLocator.createOrUpdateTable("labels", columns, columnFlags, 0, true);

    /**
     * Owns the item-label link table returned by getItemLabelTable and counts items per label for
     * updateItemCount.
     */
    private final LabelsMembership storage = new LabelsMembership();

    public Table getTable() {
        return table;
    }

    public LabelsMembership getStorage() {
        return storage;
    }

    public Table getItemLabelTable() {
        return storage.getTable();
    }

    /**
     * Looks the row up by its _id key; getLabelById treats a null result as not found.
     */
    public Record getLabelRow(long labelId) {
        return MediaMetadataUtils.findItemByKey(labelId, table);
    }

    public Label getLabelById(long labelId) {
        Record labelRow = getLabelRow(labelId);
        if (labelRow == null) {
            return null;
        } else {
            return toLabel(labelRow);
        }
    }

	public Label getLabelByGuid(String labelGuid) {
		// If several rows share the guid, only the first one found is used.
		Record labelRow = MediaMetadataUtils.findFirstItemByColumn("guid", labelGuid, table);
		if (labelRow == null) {
			return null;
		} else {
			return toLabel(labelRow);
		}
	}

    public BaseSource getLabelIcon(SourceManager sourceManager, Label label) {
        BaseSource icon = null;

        // A label without a type, such as one built without reading its row, is reloaded by id so
        // the stored type can be used. The label passed in must itself be non-null.
        if (StringUtil.isBlank(label.getLabelType())) {
            label = getLabelById(label.getId());
        }

        // Reached only when the reload by id found no row.
        if (label == null) {
            AppLogger.errorWith(LOG_TAG, () -> labelNotFoundMessage());
        } else {
            icon = getIconForType(sourceManager, label.getLabelType());
        }

        return icon;
    }

    private static String labelNotFoundMessage() {
        return "getLabel from DB returned null: label cannot be found!";
    }

    public BaseSource getIconForType(SourceManager sourceManager, String type) {
        BaseSource icon;

        // Only the three categories from toCategory other than "collection" have a sync source.
        // "collection" and any other value log an error and give null. type must be non-null,
        // because a switch on a null string throws NullPointerException.
        switch (type) {
            case "gallery":
                icon = sourceManager.getSyncSourceById(2048);
                break;
            case "docs":
                icon = sourceManager.getSyncSourceById(256);
                break;
            case "music":
                icon = sourceManager.getSyncSourceById(512);
                break;
            default:
                AppLogger.errorWith(LOG_TAG, () -> unknownLabelTypeMessage(type));
                icon = null;
        }

        return icon;
    }

    private static String unknownLabelTypeMessage(String type) {
        return "Cannot get the SourcePlugin for the label because the labelType is unknown: " + type;
    }

    /**
     * Changes the name and last_updated stamp of the row with this id. A missing row is logged at
     * debug level and skipped; any other failure is logged and never thrown.
     */
    public void renameLabel(long labelId, String newName, long lastUpdated) {
        Table table = getTable();
        try {
            table.open();

            // get the first record matching the label id
            Record labelRow = null;
            // The filter built by newChangeFor selects by label id, and try-with-resources closes
            // the cursor before the row is updated.
            try (Cursor2 rows = table.queryFiltered(table.newChangeFor(labelId))) {
                if (rows.hasMoreElements()) {
                    labelRow = rows.nextElement();
                }
            }

            if (labelRow == null) {
                AppLogger.debugWith(LOG_TAG, () -> retrieveLabelFailedMessage());
                return;
            }

            // store the new name
            labelRow.setValue(table.getColumnIndex("name"), newName);
            labelRow.setLong(table.getColumnIndex("last_updated"), lastUpdated);
            table.updateRecord(labelRow);
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> renameLabelErrorMessage(), e);
        }
    }

    /**
     * Empties the labels table, then the item-label table, then the label users repository, in
     * that order. An exception stops the remaining steps and is only logged.
     */
    public void resetTables() {
        try {
            table.open();
            table.clear();
            Table itemsLabelTable = getItemLabelTable();
            itemsLabelTable.open();
            itemsLabelTable.clear();
            LabelUsersRepository.getInstance().reset();
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> resetTableErrorMessage(), e);
        }
    }

    /**
     * Returns ids of labels whose origin is in supportOrigins and whose lowercased name matches
     * any of four GLOB patterns built from text. Rows with a null id are skipped, and an
     * IOException gives an empty list.
     */
    public List<Long> searchLabelIds(List<String> supportOrigins, String text) {
        List<Long> labelIds = new ArrayList<>();

        String[] columns = new String[]{"_id"};
        String criteria = SqlInClause.stringInClause("origin", supportOrigins) +
                " AND (" +
                SearchConstraints.lowerColumn("name") + " GLOB ? " +
                "OR " + SearchConstraints.lowerColumn("name") + " GLOB ? " +
                "OR " + SearchConstraints.lowerColumn("name") + " GLOB ? " +
                "OR " + SearchConstraints.lowerColumn("name") + " GLOB ?)";
        // One pattern per GLOB placeholder, bound in the same order as the four "?" in criteria.
        String[] criteriaValues = new String[]{
                SearchConstraints.buildConstraint(text, false, false, null, null),
                SearchConstraints.buildConstraint(text, true, false, " ", null),
                SearchConstraints.buildConstraint(text, false, true, null, "[, ]"),
                SearchConstraints.buildConstraint(text, true, true, " ", "[, ]")
        };

        String sorting = null;
        try (Cursor2 result = getTable().searchRecords(columns, null, criteria, criteriaValues, null, null, null, null, sorting, false)) {
            while (result.hasMoreElements()) {
                Record r = result.nextElement();
                Long labelId = r.getLong(0);
                if (labelId != null) {
                    labelIds.add(labelId);
                }
            }
        } catch (IOException e) {
            AppLogger.errorWithCause(LOG_TAG, () -> searchLabelIdsErrorMessage(), e);
            return new ArrayList<>();
        }
        return labelIds;
    }

    /**
     * Whether any label of the given origin is stored; an error reads as none.
     */
    public boolean hasLabelsWithOrigin(String origin) {
        try (Cursor2 result = getTable().searchRecords(new String[]{"_id"}, null, "origin = ?",
                new String[]{origin}, null, null, null, "1", null, true)) {
            return result.hasMoreElements();
        } catch (IOException e) {
            AppLogger.errorWithCause(LOG_TAG, () -> searchLabelIdsErrorMessage(), e);
            return false;
        }
    }

    /**
     * Returns the labels linked to the item through the link table, optionally limited to the
     * given origins. Null or empty origins skip the origin filter, and any failure is logged and
     * yields an empty list.
     */
    public List<Label> getLabelsByItemGuid(String itemGuid, List<String> origins) {

        AppLogger.debugWith(LOG_TAG, () -> loadLabelsMessage(itemGuid));
        try {
            Table labelTable = getTable();
            Table labelItemTable = getItemLabelTable();
            StringBuilder selectionBuilder = new StringBuilder();
            if (origins != null && !origins.isEmpty()) {
                // Origins are quoted inline and only the item guid is bound. For example, origins
                // ["omh","event"] with tables labels and L give: labels.origin IN ("omh","event")
                // AND L.label_id = labels._id AND L.item_guid = ?
                selectionBuilder.append(labelTable.getName()).append('.').append("origin").append(" IN (");
                for (int i = 0; i < origins.size(); ++i) {
                    if (i > 0) {
                        selectionBuilder.append(",");
                    }
                    selectionBuilder.append("\"").append(origins.get(i)).append("\"");
                }
                selectionBuilder.append(") ").append("AND ");
            }
            selectionBuilder.append(labelItemTable.getName()).append('.').append("label_id").append(" = ").append(labelTable.getName()).append('.').append("_id").append(" AND ").append(labelItemTable.getName()).append('.').append("item_guid").append(" = ?");
            labelTable.open();
            labelItemTable.open();
            // Both table names are passed, so the query reads from the two tables, and the join
            // condition in the selection pairs each link row with its label.
            try (Cursor2 labelCursor = labelTable.searchRecords(null, null, selectionBuilder.toString(), new String[]{itemGuid}, labelTable.getName() + ", " + labelItemTable.getName(), labelTable.getName() + "._id", null, null, null, true)) {
                List<Label> labels = new ArrayList<>();
                while (labelCursor.hasMoreElements()) {
                    Record r = labelCursor.nextElement();
                    // Null records are skipped rather than converted.
                    if (r != null) {
                        labels.add(toLabel(r));
                    }
                }
                return labels;
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> labelsByItemGuidErrorMessage(itemGuid), e);
        }

        return new ArrayList<>();
    }

    /**
     * Stores the flag as 1 or 0 on a record created for the key. Unlike most updates here,
     * failures are logged and rethrown; a null value fails when it is unboxed inside the try, so
     * it is rethrown too.
     */
    public void setCollaborative(Long labelId, Boolean value) throws Exception {
        Table table = getTable();
        try {
            table.open();
            Record labelRow = table.newRecordForKey(labelId);
            labelRow.setLong(labelRow.getColumnIndex("collaborative"), value ? 1L : 0L);
            table.updateRecord(labelRow);
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> updateLabelSetIdErrorMessage(), e);
            throw e;
        }
    }

    /**
     * Recounts the label's items in the link storage and writes the count into item_count.
     * Failures are logged without the cause and not thrown.
     */
    public void updateItemCount(long labelId) {
        int itemCount = getStorage().countItemsForLabel(labelId);
        try {
            table.open();
            Record labelRow = MediaMetadataUtils.findItemByKey(labelId, table);
            labelRow.setLong(labelRow.getColumnIndex("item_count"), itemCount);
            table.updateRecord(labelRow);
        } catch (Exception e) {
            AppLogger.errorWith(LOG_TAG, () -> updateLabelCountErrorMessage());
        }
    }

    /**
     * Writes set_id on a record created for the key. Like setCollaborative, it logs and rethrows
     * on failure, and setId is passed to setValue unchanged.
     */
    public void setLabelSetId(Long labelId, Long setId) throws Exception {
        Table table = getTable();
        try {
            table.open();
            Record labelRow = table.newRecordForKey(labelId);
            labelRow.setValue(labelRow.getColumnIndex("set_id"), setId);
            table.updateRecord(labelRow);
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> updateLabelSetIdFailedMessage(), e);
            throw e;
        }
    }

    /**
     * One-field form of buildOrderBy. For example, ("labels", "name", true) gives: labels.name IS
     * NULL OR labels.name='', labels.name COLLATE LOCALIZED ASC
     */
    public static String buildSingleOrderBy(String tableName, String fieldName, boolean asc) {
        LinkedHashMap<String, Boolean> sort = new LinkedHashMap<>();
        sort.put(fieldName, asc);
        return buildOrderBy(tableName, sort);
    }

    /**
     * Builds one sort clause per entry in the LinkedHashMap's insertion order and joins them with
     * ", ". An empty map makes reduce emit nothing, so blockingGet returns "".
     */
    public static String buildOrderBy(final String tableName, final LinkedHashMap<String, Boolean> fieldsMap) {
        return Observable.fromIterable(fieldsMap.entrySet())
                .map(entry -> entryToSortClause(tableName, entry))
                .reduce((previous, current) -> joinWithComma(previous, current))
                .blockingGet("");
    }

    /**
     * Stores true as 1 and false as 0; setDirty does the same for the dirty column.
     */
    public void setDeleted(long labelId, boolean deleted) {
        setColumnValue(labelId, "deleted", deleted ? 1L : 0L);
    }

    public void setDirty(long labelId, boolean dirty) {
        setColumnValue(labelId, "dirty", dirty ? 1L : 0L);
    }

    /**
     * Shared by setDeleted and setDirty: it fetches the first row for the id, sets one long column
     * and updates the row. A missing row is logged at debug level, and any error is logged and
     * never thrown.
     */
    private void setColumnValue(long labelId, String column, long value) {
        Table labels = getTable();
        try {
            labels.open();
            try (Cursor2 labelRows = labels.queryFiltered(labels.newChangeFor(labelId))) {
                Record labelRow = null;
                if (labelRows.hasMoreElements()) {
                    labelRow = labelRows.nextElement();
                }
                if (labelRow == null) {
                    AppLogger.debugWith(LOG_TAG, () -> retrieveLabelErrorMessage());
                    return;
                }
                labelRow.setLong(labels.getColumnIndex(column), value);
                labels.updateRecord(labelRow);
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(LOG_TAG, () -> setValueErrorMessage(column, value), e);
        }
    }

    /**
     * The row must include the item_count, collaborative, guid, name, set_id, origin and type
     * columns. A null item_count becomes 0, and the count is narrowed to int.
     */
    public static Label toLabel(Record r) {
        Long count = r.getLong(r.getColumnIndex("item_count"));
        if (count == null) {
            count = Long.valueOf(0);
        }
        Long collaborativeValue = r.getLong(r.getColumnIndex("collaborative"));
        // Only a stored 1 counts as collaborative; null or any other value gives false.
        boolean collaborative = collaborativeValue != null && collaborativeValue == 1;
        // Cover fields are read from the same row by CoverRepository.
        Cover cover = CoverRepository.getInstance().getCoverFromRow(r);
        return new Label(
                (Long) r.getId(),
                r.getString(r.getColumnIndex("guid")),
                r.getString(r.getColumnIndex("name")),
                r.getLong(r.getColumnIndex("set_id")),
                r.getString(r.getColumnIndex("origin")),
                cover,
                r.getString(r.getColumnIndex("type")),
                (int) ((long) count),
                collaborative
        );
    }

    /**
     * Builds the WHERE text for labels joined to the link table; origins must be non-null. For
     * example, origins {"omh","tagged"}, type "gallery", includeLabelsShared true and excludeId 7,
     * with tables labels and L, give: ( labels.origin IN ("omh","tagged") OR ( labels.origin =
     * "shared_label" AND labels.collaborative = 1 )) AND type LIKE "gallery" AND
     * L.label_id=labels._id AND labels.deleted = 0 AND labels.suggested = 1 AND labels._id != 7
     */
    public String buildLabelsQuery(String[] origins, String type, boolean includeLabelsShared, long excludeId) {
        Table itemLabelTable = getItemLabelTable();
        String labelsTableName = table.getName();
        String labelItemTableName = itemLabelTable.getName();
        StringBuilder selectionBuilder = new StringBuilder();

        // ( table.origin IN ("values") OR (table.origin = "shared" AND table.collaborative = 1) ) AND
        if (includeLabelsShared) {
            // This parenthesis is closed only by the "))" of the shared clause below, so the two
            // includeLabelsShared branches must change together.
            selectionBuilder.append("( ");
        }

        selectionBuilder.append(labelsTableName).append('.').append("origin").append(" IN (");
        for (int i = 0; i < origins.length; ++i) {
            if (i > 0) {
                selectionBuilder.append(",");
            }
            selectionBuilder.append("\"").append(origins[i]).append("\"");
        }
        selectionBuilder.append(") ");

        if (includeLabelsShared) {
            // Origin.SHARED is written through its toString, giving "shared_label".
            selectionBuilder
                    .append("OR ( ")
                    .append(labelsTableName)
                    .append('.')
                    .append("origin")
                    .append(" = ")
                    .append("\"")
                    .append(Origin.SHARED)
                    .append("\"")
                    .append(" AND ")
                    .append(labelsTableName)
                    .append('.')
                    .append("collaborative")
                    .append(" = 1")
                    .append(" )) ");
        }

        selectionBuilder.append("AND ");
        // A blank type adds no type filter. A non-blank one is matched with LIKE, so % and _
        // inside it act as wildcards.
        if (StringUtil.isNotBlank(type)) {
            selectionBuilder.append("type").append(" LIKE ").append("\"").append(type).append("\"").append(" AND ");
        }
        selectionBuilder.append(labelItemTableName).append('.').append("label_id").append('=').append(labelsTableName).append('.').append("_id")
                .append(" AND ").append(labelsTableName).append('.').append("deleted").append(" = 0");

        // If tagged is among the origins, the whole result, including labels of other origins, is
        // restricted to suggested rows.
        if (containsTaggedOrigin(origins)) {
            selectionBuilder.append(" AND ").append(labelsTableName).append('.').append("suggested").append(" = 1");
        }

        // A negative excludeId means no label is excluded.
        if (excludeId >= 0) {
            selectionBuilder.append(" AND ").append(labelsTableName).append('.').append("_id").append(" != ").append(excludeId);
        }
        return selectionBuilder.toString();
    }

    public String buildItemLabelSelection(String type) {
        Table itemLabelTable = getItemLabelTable();
        String labelsTableName = table.getName();
        String labelItemTableName = itemLabelTable.getName();
        // Selects linked, non-deleted labels of exactly this type that are either shared or
        // DEFAULT with set_id other than -1. The origin part reads: labels.origin = "shared_label"
        // OR (labels.origin = "omh" AND labels.set_id <> -1)
        return labelsTableName + "._id=" + labelItemTableName + ".label_id AND " +
                labelsTableName + ".deleted = 0 AND " +
                labelsTableName + ".type = " + "\"" + type + "\"" + " AND (" +
                labelsTableName + ".origin = " + "\"" + Origin.SHARED + "\"" + " OR " + "(" +
                labelsTableName + ".origin = " + "\"" + Origin.DEFAULT + "\"" + " AND " +
                labelsTableName + ".set_id <> -1))";
    }

    public String buildTaggedSelection() {
        Table labelItemTable = getItemLabelTable();
        String labelsTableName = table.getName();
        String labelItemTableName = labelItemTable.getName();
        // Selects non-deleted "tagged" labels linked to one item, whose guid is bound to the
        // single placeholder.
        return labelsTableName + ".origin=\'" + Origin.nameOf(Origin.TAGGED) + "\' AND " +
                labelItemTableName + ".label_id=" + labelsTableName + "._id AND " +
                labelItemTableName + ".item_guid=? AND " +
                labelsTableName + ".deleted = 0";
    }

    private static String setValueErrorMessage(String column, long value) {
        return "Unable to set value of \"" + column + "\" to " + value + " : ";
    }

    private static String retrieveLabelErrorMessage() {
        return "Unable to retrieve label from table";
    }

    private static String updateLabelSetIdFailedMessage() {
        return "Error updating the label setId";
    }

    private static String updateLabelCountErrorMessage() {
        return "Error while updating label count";
    }

    private static String updateLabelSetIdErrorMessage() {
        return "Error updating the label setId";
    }

    private static String searchLabelIdsErrorMessage() {
        return "Failed to search labels ids with origins";
    }

    private static String resetTableErrorMessage() {
        return "Failed to reset labels table";
    }

    private static String renameLabelErrorMessage() {
        return "Unable to rename label locally";
    }

    private static String retrieveLabelFailedMessage() {
        return "Unable to retrieve label from table";
    }

    private static String labelsByItemGuidErrorMessage(String itemGuid) {
        return "Error getting the labels from DB by item guid: " + itemGuid;
    }

    private static String loadLabelsMessage(String itemGuid) {
        return "Loading labels given an item guid and origins: itemGuid: " + itemGuid;
    }

    private static String joinWithComma(String previous, String current) throws Throwable {
        return previous + ", " + current;
    }

    /**
     * The map value is unboxed, so a null sort direction throws NullPointerException.
     */
    private static String entryToSortClause(String tableName, Map.Entry entry) throws Throwable {
        return buildSortClause(tableName, (String) entry.getKey(), (boolean) ((Boolean) entry.getValue()));
    }

    /**
     * In SQL the first expression is 1 for null or empty values and 0 otherwise. With its default
     * ascending order, those rows sort after the rest, whichever direction asc chooses for the
     * value itself.
     */
    private static String buildSortClause(String tableName, String fieldName, boolean asc) {
        // do not return nulls and empty values
        return tableName + "." + fieldName + " IS NULL OR " + tableName + "." + fieldName + "=\'\', " +
                tableName + "." + fieldName + " COLLATE LOCALIZED " + (asc ? "ASC" : "DESC");
    }

    /**
     * Exact, case-sensitive comparison with "tagged", unlike Origin.from, which lowercases first.
     */
    private boolean containsTaggedOrigin(String[] origins) {
        boolean contains = false;
        for (String o : origins) {
            if (Origin.TAGGED.toString().equals(o)) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
