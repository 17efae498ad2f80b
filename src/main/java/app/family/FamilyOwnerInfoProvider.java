/*
 * Decorates another MetadataQuery so item detail rows also show who posted a family item and when.
 * queryRelations asks the delegate for its rows, or starts from an empty list when there is no
 * delegate or it returns null, then appendOwnerAndDate adds the owner and posting date rows. The
 * owner id stored on the record is resolved to a display name through FamilyMembers.
 */
package app.family;

import app.localization.MessageResolver;
import app.mediametadata.MetadataQuery;

import com.gallavio.client.storage.Record;

import java.util.ArrayList;
import java.util.List;

public class FamilyOwnerInfoProvider implements MetadataQuery {
    /**
     * May be null; then only the owner and date rows are returned.
     */
    private final MetadataQuery delegate;
    private final FamilyMembers ownerLookup;

    public FamilyOwnerInfoProvider(MetadataQuery delegate, FamilyMembers ownerLookup) {
        this.delegate = delegate;
        this.ownerLookup = ownerLookup;
    }

    /**
     * Adds to the given list in place and returns it; each row is skipped when its data is
     * missing. Example: owner "u1" with no matching member gives no owner row, but a non-null
     * posting_date still adds a date row.
     */
    private List<QueryRow> appendOwnerAndDate(List<QueryRow> rows, Record record, MessageResolver loc) {
        if (ownerLookup != null) {
            String owner = record.getStringField(record.getColumnIndex("owner"));
            if (owner != null) {
                Record itemOwner = ownerLookup.findByUserId(owner);
                if (itemOwner != null) {
                    rows.add(new QueryRow("owner",
                            loc.getString("open_item_family_posted_by_label"),
                            FamilyMembers.displayName(itemOwner)));
                }
            }
        }

        Long postingDate = record.getLongField(record.getColumnIndex("posting_date"));
        if (postingDate != null) {
            // The posting date is shown with formatNumber, not as a formatted date.
            rows.add(new QueryRow("posting_date", loc.getString("open_item_family_posted_on_label"),
                    loc.formatNumber(postingDate.longValue())));
        }
        return rows;
    }

    @Override
    public List<QueryRow> queryRelations(Record record, String dateString, MessageResolver loc) {
        List<QueryRow> ret = null;
        if (delegate != null) {
            ret = delegate.queryRelations(record, dateString, loc);
        }

        // Guarantees a mutable list for appendOwnerAndDate even when the delegate returns nothing.
        if (ret == null) {
            ret = new ArrayList<>();
        }

        return appendOwnerAndDate(ret, record, loc);
    }
}
