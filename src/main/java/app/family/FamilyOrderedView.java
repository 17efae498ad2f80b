/*
 * Builds cursor queries over the family items table, always sorted newest first by posting date,
 * with guid breaking ties. When a non-blank text filter is given and a members table exists, the
 * query joins to the members table on the item owner. It then matches the filter with LIKE against
 * the item name and the member's first and last names. A subclass can supply a base condition
 * through getFilter, and the text condition is ANDed onto it. A failure is logged and returned as
 * a null cursor.
 */
package app.family;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.util.AppLogger;
import com.gallavio.util.StringUtil;

import java.io.IOException;

public class FamilyOrderedView {

    private final AlterableTable familyTable;
    private final AlterableTable membersTable;

    public FamilyOrderedView(FamilyItemsMetadata familyItemsMetadata, FamilyMembers familyMembers) {
        familyTable = familyItemsMetadata.getTable();
        // membersTable stays null when no FamilyMembers is given. query then skips opening it and
        // ignores any text filter.
        if (familyMembers != null) {
            membersTable = familyMembers.getTable();
        } else {
            membersTable = null;
        }
    }

    /**
     * With base "a=1" the result is "a=1 AND (name LIKE ? OR member_firstname LIKE ? OR
     * member_lastname LIKE ?)". Without a base, the three OR terms stand without brackets. The
     * three placeholders must match the three values from buildArgs.
     */
    private String buildWhereClause(String baseFilter) {
        StringBuilder sbFilterExpression = new StringBuilder();
        if (baseFilter != null) {
            sbFilterExpression.append(baseFilter);
            sbFilterExpression.append(" AND (");
        }
        sbFilterExpression.append("name");
        sbFilterExpression.append(" LIKE ?");
        sbFilterExpression.append(" OR ");
        sbFilterExpression.append("member_firstname");
        sbFilterExpression.append(" LIKE ?");
        sbFilterExpression.append(" OR ");
        sbFilterExpression.append("member_lastname");
        sbFilterExpression.append(" LIKE ?");
        if (baseFilter != null) {
            sbFilterExpression.append(")");
        }
        return sbFilterExpression.toString();
    }

    private String[] buildArgs(String filter) {
        // Wraps the filter in % on both sides so it matches anywhere in each column, e.g. "ann"
        // becomes "%ann%".
        String valueLike = "%" + filter + "%";
        String[] filterArguments = new String[]{
                valueLike, valueLike, valueLike
        };
        return filterArguments;
    }

    private String buildOrderClause()  {
        StringBuilder sbOrderBy = new StringBuilder();
        sbOrderBy.append("posting_date");
        sbOrderBy.append(" DESC");
        sbOrderBy.append(",");
        sbOrderBy.append("guid");
        sbOrderBy.append(" DESC");
        return sbOrderBy.toString();
    }

    private String buildJoinClause() {
        // Joins items to members where the item's owner equals member_user_id. LEFT OUTER keeps
        // items whose owner has no member row. Only called when membersTable is non-null.
        return familyTable.getName() + " LEFT OUTER JOIN " + membersTable.getName() + " ON owner=member_user_id";
    }

    private static String queryErrorMessage() {
        return  "Failed to query all items from family table";
    }

    /**
     * Null here means no base condition. A subclass value becomes the WHERE clause of every query,
     * with or without a text filter.
     */
    protected String getFilter() {
        return null;
    }

    public Cursor2 queryAll(String[] columns) {
        return query(columns, null);
    }

    public Cursor2 query(String[] columns, String filter) {
        try {
            familyTable.open();
            if (membersTable != null) {
                membersTable.open();
            }
            String where = getFilter();
            String[] args = null;
            String join = null;
            // where, args and join keep the values set above unless both conditions hold, so a
            // blank filter runs only the base condition, with no join.
            if (StringUtil.isNotBlank(filter) && membersTable != null) {
                where = buildWhereClause(where);
                args = buildArgs(filter);
                join = buildJoinClause();
            }
            String orderBy = buildOrderClause();
            Cursor2 results = familyTable.searchRecords(columns, null, where, args, join, null, null, orderBy, null, false);
            return results;
        } catch (IOException e) {
            AppLogger.errorWithCause("FamilyOrderedView", FamilyOrderedView::queryErrorMessage, e);
        }
        // Reached only after a logged IOException, so callers must handle a null cursor.
        return null;
    }


}
