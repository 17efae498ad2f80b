/*
 * Fills in parent ids for local records whose parent is still unknown. resolve scans the table for
 * rows whose parent column holds -2 and gathers their server keys and local ids in batches of up
 * to 100. For each batch, the server is asked for those items, each item's parent key is read and
 * mapped to a local id through the FolderSource, and the ids found are written back in one bulk
 * update. ResolveContext names the server fields for an item's key and its parent, and carries the
 * client used for the fetch.
 */
package com.gallavio.client.source;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.util.Logger;

import java.util.HashMap;
import java.util.Vector;

import json.JsonArray;
import json.JsonObject;

public class ParentResolver {
    private final FolderSource idResolver;

    public static class ResolveContext {
        public String keyField;
        public String parentField;
        public SyncTask sapiClient;

        public ResolveContext(String key, String folderId, SyncTask sapiClient) {
            this.keyField = key;
            this.parentField = folderId;
            this.sapiClient = sapiClient;
        }
    }

    public ParentResolver(FolderSource idResolver) {
        this.idResolver = idResolver;
    }

    /**
     * Sends all pending keys in one fetchItems call and keeps only the returned items whose key
     * field matches a pending key. Each kept item pairs its local id with the parent key read from
     * parentField, which may be null.
     */
    private Vector<PendingParent> collectPendingParents(HashMap<String, Long> pending, ResolveContext ctx) throws SapiException {
        JsonArray all = new JsonArray();

        for (String key : pending.keySet()) {
            all.add(key);
        }

        SyncTask.Result res = ctx.sapiClient.fetchItems(all);
        Vector<PendingParent> parents = new Vector<>();
        JsonArray items = res.page.items;

        for (int i = 0; i < items.length(); i++) {
            JsonObject it = items.optJsonObject(i);

            if (it != null) {
                String itId = it.getNullableString(ctx.keyField);
                Long localId = pending.get(itId);

                if (localId != null) {
                    String v = it.getNullableString(ctx.parentField);
                    parents.add(new PendingParent(localId, itId, v));
                }
            }
        }

        return parents;
    }

    private static String resolvingMessage() {
        return "Resolving unknown parents";
    }

    private static String resolveErrorMessage() {
        return "Error while resolving unknown parents";
    }

    private void applyParentIds(HashMap<String, Long> pending, Table table, int col, ResolveContext ctx) throws SapiException {
        if (Logger.isLoggable(2)) {
            Logger.debug("ParentResolver", "Resolving unknown parent for items: " + pending.size());
        }

        Vector<PendingParent> parents = collectPendingParents(pending, ctx);
        Vector<Table.TableChange> bulk = new Vector<>();

        // A result of -2 from findIdByGuid leaves the record untouched, so it stays pending for a
        // later resolve call.
        for (PendingParent p : parents) {
            String parentKey = p.parentKey;
            long parentId = idResolver.findIdByGuid(parentKey);

            if (parentId != -2L) {
                if (Logger.isLoggable(2)) {
                    Logger.debug("ParentResolver", "Found parent id: " + parentId);
                }

                // PendingParent.parentId holds the child's local id, taken from pending when it
                // was built, so this record targets the child row and sets only its parent column.
                Record r = table.newRecordForKey(p.parentId);
                r.setLong(col, parentId);
                // Change type 1 is an update, the same code that TupleBusNotifier dispatches to
                // onUpdated.
                bulk.add(table.new TableChange(1, r));
            } else if (Logger.isLoggable(2)) {
                Logger.debug("ParentResolver", "Parent is still unknown");
            }
        }

        if (!bulk.isEmpty()) {
            // A failed batch write is only logged, and the loop in resolve goes on with the next
            // batch.
            try {
                table.applyBatchVector(bulk);
            } catch (Exception e) {
                Logger.error("ParentResolver", "Failed to apply bulk operations", e);
            }
        }
    }

    private class PendingParent {
        public Long parentId;
        public String itemKey;
        public String parentKey;

        PendingParent(Long id, String key, String itemKey) {
            this.parentId = id;
            this.itemKey = key;
            this.parentKey = itemKey;
        }
    }

    public void resolve(ItemAccessor item, ResolveContext ctx) {
        Logger.debugWith("ParentResolver", () -> resolvingMessage());

        Cursor2 cursor = null;
        Table table = item.getTable();

        try {
            table.open();
            // The column names come from the accessor: getStatus gives the local id, getName the
            // server key and getDescription the parent id.
            int localIdColumn = table.getColumnIndex(item.getStatus());
            int keyColumn = table.getColumnIndex(item.getName());
            int parentIdColumn = table.getColumnIndex(item.getDescription());
            // Records whose parent id is still -2 (unknown)
            TableFilter filter = new TableFilter();
            long value = -2;
            filter.addCondition(parentIdColumn, true, 0, value);
            cursor = table.queryFiltered(filter);
            HashMap<String, Long> pending = new HashMap<>();

            while (cursor.hasMoreElements()) {
                Record r = cursor.nextElement();
                Long localItemId = r.getLong(localIdColumn);
                String key = r.getString(keyColumn);

                // Rows missing either value are skipped; a repeated key keeps only the last local
                // id seen in this batch.
                if (localItemId != null && key != null) {
                    pending.put(key, localItemId);
                }

                // Flushing at 100 keys keeps each server request to at most 100 items.
                if (pending.size() >= 100) {
                    applyParentIds(pending, table, parentIdColumn, ctx);
                    pending.clear();
                }
            }

            if (!pending.isEmpty()) {
                applyParentIds(pending, table, parentIdColumn, ctx);
            }
        } catch (Exception e) {
            Logger.errorWithCause("ParentResolver", () -> resolveErrorMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
