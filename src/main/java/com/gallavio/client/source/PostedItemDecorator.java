/*
 * Wraps another MetadataQuery and appends a posting-date row when the item is found in the family
 * items lookup. queryRelations takes the delegate's rows, or starts a new list when there is no
 * delegate or it returns null. addPostingDate then looks the item up by its guid and adds a row
 * whose label comes from the localized string resource.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Record;

import app.family.FamilyItemsMetadata;

import java.util.ArrayList;
import java.util.List;

import app.localization.MessageResolver;

import app.mediametadata.MetadataQuery;

public class PostedItemDecorator implements MetadataQuery {

    private MetadataQuery delegate;
    private FamilyItemsMetadata itemLookup;

    public PostedItemDecorator(MetadataQuery delegate, FamilyItemsMetadata itemLookup) {
        this.delegate = delegate;
        this.itemLookup = itemLookup;
    }

    /**
     * Adds to the given list and returns that same list. With no lookup, no guid or no family
     * match, the rows pass through unchanged. The posting date is rendered through formatNumber on
     * its long value.
     */
    private List<MetadataQuery.QueryRow> addPostingDate(List<MetadataQuery.QueryRow> rows, Record item, MessageResolver storage) {
        if (itemLookup == null) {
            return rows;
        }

        int guidFieldIndex = item.getColumnIndex("guid");
        String itemGuid = item.getString(guidFieldIndex);

        if (itemGuid != null) {
            Record familyItem = itemLookup.getItemByGuid(itemGuid);

            if (familyItem != null) {
                int dateFieldIndex = familyItem.getColumnIndex("posting_date");
                Long postingDate = familyItem.getLong(dateFieldIndex);

                MetadataQuery.QueryRow postingRow = new MetadataQuery.QueryRow("posting_date", storage.getString("open_item_posted_to_family_label"), storage.formatNumber(postingDate.longValue()));

                rows.add(postingRow);
            }
        }

        return rows;
    }

    @Override
    public List<MetadataQuery.QueryRow> queryRelations(Record item, String path, MessageResolver storage) {
        List<MetadataQuery.QueryRow> rows = null;

        if (null != delegate) {
            rows = delegate.queryRelations(item, path, storage);
        }

        if (null == rows) {
            rows = new ArrayList<>();
        }

        rows = addPostingDate(rows, item, storage);

        return rows;
    }
}
