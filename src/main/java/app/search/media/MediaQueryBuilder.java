/*
 * Builds a parameterised SQL WHERE clause over the media table from optional filters and runs it
 * through the table's record search, joining label membership when a label is given.
 * buildSelection drives a fixed sequence of append methods that write into one shared StringBuffer
 * and one shared argument Vector, so each ? in the text lines up with the argument added in the
 * same step. query wraps that selection with the label join and the sort order, while subclasses
 * supply the sort order and the search-text sub-clause. queryDefault is query with every extra
 * filter turned off.
 */
package app.search.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.FolderData;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.StringUtil;

import app.dropped.ExternalService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class MediaQueryBuilder implements MediaQuerySource {

    protected final Labels labels;
    protected final BaseSource dataSource;
    protected final Controller controller;
    /**
     * The data source's table, cast once here; its name qualifies columns in the date, owner and
     * deleted clauses so they stay tied to the media table when query joins the membership table.
     */
    protected final AlterableTable storage;
    /**
     * Supplies the membership table whose name appears in the label join's FROM list.
     */
    protected final LabelsMembership tableInfo;

    public MediaQueryBuilder(BaseSource dataSource, Controller controller) {
        super();

        // The cast throws ClassCastException if the source's table is not an AlterableTable, so
        // only such sources can back this builder.
        storage = (AlterableTable) dataSource.getTable();
        this.dataSource = dataSource;
        this.labels = controller.getLabels();
        this.tableInfo = labels.getStorage();
        this.controller = controller;
    }

    /**
     * Every clause except the final not-deleted one ends with " AND ", so appendNotDeletedClause
     * must stay last to close the expression, and the media-type-not-null clause comes first. Each
     * step adds its own text and arguments together, so steps can be reordered only if each one
     * keeps its placeholders and arguments in step.
     */
    private void appendClauses(FolderData folderData,
                               ExternalService service,
                               String search,
                               String mediaType,
                               StringBuffer selection,
                               Vector<String> args,
                               boolean favoritesOnly,
                               String fileFilters,
                               String artistName,
                               boolean localFileOnly,
                               boolean includeOwner,
                               DateRange dateRange,
                               boolean filterByUploadContentState) {
        appendMediaTypeNotNullClause(selection);
        appendFolderClause(folderData, selection, args);
        appendOriginClause(service, selection, args);
        appendMediaTypeClause(mediaType, selection, args);
        appendSearchClause(search, selection, args);
        appendFavoriteClause(favoritesOnly, selection, args);
        appendNameFilterClause(fileFilters, selection, args);
        appendArtistClause(artistName, selection, args);
        appendLocalFileClause(localFileOnly, selection, args);
        appendOwnerClause(includeOwner, selection, args);
        appendDateRangeClause(dateRange, selection, args);
        appendUploadStatusClause(filterByUploadContentState, selection, args);
        appendNotDeletedClause(selection, args);
    }

    /**
     * Writes the value 2 straight into the SQL, so this clause adds no argument.
     */
    private void appendUploadStatusClause(boolean filterByUploadContentState, StringBuffer selection, Vector<String> args) {
        if (filterByUploadContentState) {
            selection.append("(").
                    append("upload_content_status").
                    append(" = 2").
                    append(") AND ");
        }
    }

    /**
     * A null artist adds nothing. For "Various Artists", rows pass when trackArtist is null or
     * equals the bound empty string; any other name binds one argument for an exact match.
     */
    private void appendArtistClause(String artistName, StringBuffer selection, Vector<String> args) {
        if (artistName == null) {
            return;
        }
        selection.append("(").
                append("trackArtist");
        if ("Various Artists".equals(artistName)) {
            // Both alternatives stay inside one group so the other clauses apply to each
            selection.append(" IS NULL OR ").
                    append("trackArtist").
                    append("=?) AND ");
            args.add("");
        } else {
            selection.append("=?) AND ");
            args.add(artistName);
        }
    }

    /**
     * Both bounds are inclusive, and the start argument is added before the end argument to match
     * the >= then <= placeholders.
     */
    private void appendDateRangeClause(DateRange dateRange, StringBuffer selection, Vector<String> args) {
        if (dateRange != null) {
            selection.append("(").
                    append(storage.getName()).
                    append(".").
                    append("creation_date").
                    append(" >= ? AND ").
                    append(storage.getName()).
                    append(".").
                    append("creation_date").
                    append(" <= ? ").
                    append(") AND ");
            args.add(String.valueOf(dateRange.getStartDate()));
            args.add(String.valueOf(dateRange.getEndDate()));
        }
    }

    /**
     * Always added, with no trailing AND, and binds "0", so only rows whose deleted column equals
     * 0 are returned.
     */
    private void appendNotDeletedClause(StringBuffer selection, Vector<String> args) {
        selection.append(storage.getName()).
                append(".").
                append("deleted").
                append(" = ?");
        args.add("0");
    }

    /**
     * Binds "1" to the favorite placeholder; when the flag is false nothing is added.
     */
    private void appendFavoriteClause(boolean favoritesOnly, StringBuffer selection, Vector<String> args) {
        if (favoritesOnly) {
            selection.append("(").
                    append("favorite").
                    append("=?) AND ");
            args.add("1");
        }
    }

    /**
     * For "jpg, png" the split yields "jpg" and " png", giving two OR-ed name LIKE placeholders
     * and the trimmed arguments "%jpg" and "%png", so names ending in either suffix match.
     * nameLikeClause emits one placeholder per piece, which keeps the counts equal. Blank input
     * adds nothing.
     */
    private void appendNameFilterClause(String fileFilters, StringBuffer selection, Vector<String> args) {
        if (StringUtil.isBlank(fileFilters)) {
            return;
        }
        String[] filters = fileFilters.split(",");
        List<String> filterArray = Arrays.asList(filters);

        selection.append("(");
        selection.append(nameLikeClause(filterArray));
        selection.append(") AND ");
        for (String current : filterArray) {
            args.add("%" + current.trim());
        }
    }

    /**
     * Two clauses are added, and the arguments follow their order: a folder with local id 12 binds
     * "12" then "-1", so rows must sit in that folder and have a parent id other than -1.
     */
    private void appendFolderClause(FolderData folderData, StringBuffer selection, Vector<String> args) {
        if (folderData != null) {
            selection.append("(").
                    append("parent_folder_id").
                    append("=?) AND ");
            selection.append("(").
                    append("parent_folder_id").
                    append("!=?) AND ");
            args.add(String.valueOf(folderData.getLocalId()));

            args.add(String.valueOf(-1L));
        }
    }

    private void appendLocalFileClause(boolean localFileOnly, StringBuffer selection, Vector<String> args) {
        if (localFileOnly) {
            selection.append("(").
                    append("item_path").
                    append(" LIKE 'file://%') AND ");
        }
    }

    private void appendMediaTypeClause(String mediaType, StringBuffer selection, Vector<String> args) {
        if (mediaType != null) {
            selection.append("(").
                    append("media_type").
                    append("=?) AND ");
            args.add(mediaType);
        }
    }

    /**
     * Always first and without arguments, so every result has a media type.
     */
    private void appendMediaTypeNotNullClause(StringBuffer selection) {
        selection.append("(").
                append("media_type").
                append(" IS NOT NULL) AND ");
    }

    /**
     * query turns this on only when no label is given. With a user id the group reads owner = ? OR
     * owner IS NULL and binds the id; when the id is null, only rows with no owner pass.
     */
    private void appendOwnerClause(boolean includeOwner, StringBuffer selection, Vector<String> args) {
        if (includeOwner) {
            selection.append("(");
            String username = controller.getProfileHelper().getUserId();
            if (username != null) {
                selection.append(storage.getName()).
                        append(".").
                        append("owner").
                        append(" = ? OR ");
                args.add(username);
            }
            selection.append(storage.getName()).
                    append(".").
                    append("owner").
                    append(" IS NULL ").
                    append(") AND ");
        }
    }

    /**
     * The sub-clause comes from the subclass; it is skipped when search is null, the result is
     * null or its clause is empty, and its arguments are added only when the array is not null.
     */
    private void appendSearchClause(String search, StringBuffer selection, Vector<String> args) {
        if (search != null) {
            Selection2 searchSelection = buildSearchSelection(search);
            if (searchSelection != null && !Selection2.getClause(searchSelection).isEmpty()) {
                selection.append("(").
                        append(Selection2.getClause(searchSelection)).
                        append(") AND ");
                if (Selection2.getArgs(searchSelection) != null) {
                    Collections.addAll(args, Selection2.getArgs(searchSelection));
                }
            }
        }
    }

    /**
     * Binds the service name, so only rows whose origin equals it pass.
     */
    private void appendOriginClause(ExternalService externalService, StringBuffer selection, Vector<String> args) {
        if (externalService != null) {
            selection.append("(").
                    append("origin").
                    append("=?) AND ");
            args.add(externalService.getServiceName());
        }
    }

    /**
     * includeOwner is passed as label == null, so the owner filter applies only to unlabelled
     * queries.
     */
    @Override
    public Cursor2 query(String[] columns,
                         Map<String, String> columnAliasesMap,
                         String limit,
                         Label label,
                         FolderData folderData,
                         ExternalService externalService,
                         String search,
                         String mediaType,
                         boolean favoritesOnly,
                         String fileFilters,
                         String artistName,
                         boolean localFileOnly,
                         DateRange dateRange,
                         boolean filterByUploadContentState) throws IOException {

        Selection2 selection = buildSelection(folderData,
                externalService,
                search,
                mediaType,
                favoritesOnly,
                fileFilters,
                artistName,
                localFileOnly,
                label == null,
                dateRange,
                filterByUploadContentState);
        String sortOrder = getSortOrder();
        if (label != null) {
            // The table is opened before searching, in both branches.
            storage.open();

            // The label-id placeholder comes after all selection placeholders, so its argument
            // goes last: selection args ["audio", "0"] with label id 5 become ["audio", "0", "5"].
            // The FROM list aliases the membership table as membership to match this condition.
            String whereClause = Selection2.getClause(selection) + " AND " + LabelsMembership.buildJoinCondition(storage) +
                    " AND (membership.label_id=?)";
            String[] queryArgs = new String[Selection2.getArgs(selection).length + 1];
            System.arraycopy(Selection2.getArgs(selection), 0, queryArgs, 0, Selection2.getArgs(selection).length);
            queryArgs[queryArgs.length - 1] = String.valueOf(label.getId());

            return storage.searchRecords(
                    columns,
                    columnAliasesMap,
                    whereClause,
                    queryArgs,
                    storage.getName() + ", " + tableInfo.getTable().getName() + " AS membership",
                    null,
                    null,
                    sortOrder,
                    limit,
                    true
            );
        } else {
            storage.open();

            // Passes the selection unchanged, with null where the label branch names the joined
            // tables.
            return storage.searchRecords(
                    columns,
                    columnAliasesMap,
                    Selection2.getClause(selection),
                    Selection2.getArgs(selection),
                    null,
                    null,
                    null,
                    sortOrder,
                    limit,
                    true
            );
        }
    }

    /**
     * Only the always-on clauses plus folder, origin, search and, without a label, owner clauses
     * apply, since every other filter is null or false.
     */
    @Override
    public Cursor2 queryDefault(String[] columns,
                                Map<String, String> columnsAlias,
                                String limit,
                                Label label,
                                FolderData folderData,
                                ExternalService externalService,
                                String search) throws IOException {
        return query(columns,
                columnsAlias,
                limit,
                label,
                folderData,
                externalService,
                search,
                null,
                false,
                null,
                null,
                false,
                null,
                false);
    }

    /**
     * Only the list's size matters here: one "name LIKE ? " per item, joined with OR, while the
     * caller binds the values.
     */
    protected String nameLikeClause(List<String> compactList) {
        List<String> clauses = new ArrayList<String>();
        for (String item : compactList) {
            clauses.add("name LIKE ? ");
        }
        return StringUtil.join(clauses, " OR ");
    }

    /**
     * The returned text is passed as the sort order to searchRecords.
     */
    public abstract String getSortOrder();

    /**
     * May return null or a selection with an empty clause to add no search filter; any arguments
     * must match its placeholders in order.
     */
    protected abstract Selection2 buildSearchSelection(String search);

    /**
     * With only mediaType "audio" set and includeOwner false the clause is "(media_type IS NOT
     * NULL) AND (media_type=?) AND T.deleted = ?", where T is the table name, with arguments
     * ["audio", "0"].
     */
    public Selection2 buildSelection(FolderData folderData,
                                     ExternalService externalService,
                                     String search,
                                     String mediaType,
                                     boolean favoritesOnly,
                                     String fileFilters,
                                     String artistName,
                                     boolean localFileOnly,
                                     boolean includeOwner,
                                     DateRange dateRange,
                                     boolean filterByUploadContentState) {

        StringBuffer selection = new StringBuffer();
        Vector<String> whereArgs = new Vector<String>();

        appendClauses(folderData,
                externalService,
                search,
                mediaType,
                selection,
                whereArgs,
                favoritesOnly,
                fileFilters,
                artistName,
                localFileOnly,
                includeOwner,
                dateRange,
                filterByUploadContentState);
        String[] selectionArgs = new String[whereArgs.size()];
        // copyInto keeps the Vector's order, which is the placeholder order.
        whereArgs.copyInto(selectionArgs);

        return new Selection2(selection.toString(), selectionArgs);
    }

    /**
     * Pairs clause text with its argument array; the static getters return the stored array
     * itself.
     */
    protected static class Selection2 {
        private final String clause;
        private final String[] args;

        public Selection2(String clause, String[] args) {
            this.clause = clause;
            this.args = args;
        }

        static String getClause(Selection2 selection2) {
            return selection2.clause;
        }

        static String[] getArgs(Selection2 selection2) {
            return selection2.args;
        }
    }
}
