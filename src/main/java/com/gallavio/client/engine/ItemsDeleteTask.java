/*
 * Deletes the given item ids on the server and then locally, in two phases. The first phase reads
 * each record from the table: missing ids are skipped, records without a guid are removed locally
 * only, and any record whose deleted column is not 1 aborts the whole task. The second phase drops
 * items whose upload content status is 0, groups the remaining guids by origin, sends soft-delete
 * POSTs in batches of at most 100 through SapiHandler, and removes each item locally once all
 * batches for its origin succeed. run posts a DeleteTaskMessage only when completed ends up true.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import org.json.JSONException;
import com.gallavio.sapi.exceptions.NotAuthorizedCallException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapi.exceptions.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.AppLogger;
import com.gallavio.util.ChunkUtils;
import com.gallavio.util.StringUtil;

import app.bus.MessageBus;
import app.mediametadata.MediaMetadataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import media.plugin.MediaTypePluginManager;

/**
 * A task to delete the item from DL
 */
public class ItemsDeleteTask {

    /**
     * Reset to 1000 at the start of each run. A failure outside the retry path sets it to 1003 for
     * a payment-required error or to 1001 for an IOException or a NO_CONNECTION or HTTP-400
     * SapiException.
     */
    private int errorCode = 1000;

    protected Table table;
    private SapiHandler sapiHandler;
    protected Configuration configuration;
    protected Vector<Long> items;
    protected boolean completed;

    /**
     * Upper bound on the number of guids sent in one delete request.
     */
    private static final int MAX_BATCH_SIZE = 100;

    /**
     * Installed during each request so that the handler's progress callbacks go nowhere.
     */
    private static class EmptyCallback implements SapiHandler.ProgressListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onTotalSize(long l) {
        }

        @Override
        public void onProgress(long l) {
        }
    }

    /**
     * Snapshot of the record fields needed in the second phase, so the table is not read again
     * after the cursor closes.
     */
    private static class PendingDelete {

        private Long uploadStatus;
        private String origin;
        private String guid;
        private Long id;

        public PendingDelete(String origin, String guid, Long id, Long uploadStatus) {
            this.origin = origin;
            this.guid = guid;
            this.id = id;
            this.uploadStatus = uploadStatus;
        }

        public String getGuid() {
            return guid;
        }

        public Long getId() {
            return id;
        }

        public String getOrigin() {
            return origin;
        }

        public Long getUploadStatus() {
            return uploadStatus;
        }

    }

    /**
     * Builds a SapiHandler from the configuration right away; setSapiHandler lets a subclass put
     * another handler in its place.
     */
    public ItemsDeleteTask(Vector<Long> items, Table table, Configuration configuration) {
        this.items = items;
        this.table = table;
        this.configuration = configuration;
        this.setSapiHandler(new SapiHandler(configuration, configuration.buildSyncConfig()));
    }

    /**
     * Protected, so a subclass can swap the handler after the constructor has run.
     */
    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    private static String noGuidMessage() {
        return "No GUID defined, deletion is impossible";
    }

    private static String itemNotFoundMessage(Long id) {
        return "Cannot find item to delete " + id;
    }

    private static String invalidTaskMessage() {
        return "Invalid delete task";
    }

    private static String metadataQueryFailedMessage() {
        return "Cannot query metadata table";
    }

    private static String cannotDeleteItemMessage() {
        return "Cannot delete item";
    }

    private static String deleteGivingUpMessage() {
        return "Cannot delete item, giving up";
    }

    /**
     * Iterates over the items with the given IDs, deletes them on the server and
     * removes them from the local metadata table.
     */
    public void deleteItems() {
        // Both values are reset, so a rerun starts from an incomplete state with the default error
        // code.
        completed = false;
        errorCode = 1000;

        final Vector<PendingDelete> itemsToDelete = new Vector<PendingDelete>();

        // Returns before touching the table while the credential check is pending; completed stays
        // false, so run posts nothing.
        if (configuration.isCredCheckPending()) {
            AppLogger.info("ItemsDeleteTask", () -> notLoggedInMessage());
            return;
        }

        Cursor2 c = null;
        try {
            table.open();
            for (Long id : items) {
                // Get the record to be deleted
                TableFilter tf = table.newChangeFor(id);
                // The previous id's cursor is closed before the next query; the finally block
                // closes the last one.
                if (c != null) {
                    c.close();
                    c = null;
                }
                c = table.queryFiltered(tf);
                if (c.hasMoreElements()) {

                    Record r = c.nextElement();
                    String uid = r.getString(r.getFieldIndex("guid"));
                    // The plugin lookup runs for every found record, including ones that the
                    // blank-guid check below then skips.
                    String origin = MediaTypePluginManager.findPluginFor(r).getType();
                    if (StringUtil.isBlank(uid)){
                        AppLogger.errorWith("ItemsDeleteTask", () -> noGuidMessage());
                        // Without a guid there is nothing to send to the server, so the item is
                        // removed locally and left out of the pending list.
                        MediaMetadataUtils.removeFromDigitalLifeById(id, table);
                        continue;
                    }

                    //check if the item was marked for deletion before trying to delete it on the server
                    int deletedColumn = table.getColumnIndex("deleted");
                    Long deleted = r.getLong(deletedColumn);
                    // Any record not marked deleted aborts the whole task before a single server
                    // call, including for the valid items already collected.
                    if (deleted != 1) {
                        throw new DeleteException("Item " + id + " is not marked as deleted on the DB");
                    }

                    Long uploaded = r.getLong(table.getColumnIndex("upload_content_status"));
                    itemsToDelete.add(new PendingDelete(origin, uid, id, uploaded));

                } else {
                    AppLogger.errorWith("ItemsDeleteTask", () -> itemNotFoundMessage(id));
                }
            }
        } catch (DeleteException e) {
            AppLogger.errorWithCause("ItemsDeleteTask", () -> invalidTaskMessage(), e);
            return;
        } catch (Exception e) {
            AppLogger.errorWithCause("ItemsDeleteTask", () -> metadataQueryFailedMessage(), e);
            return;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Start of the retry wait; it doubles after each failed pass.
        long delayMs = 1000;
        // Perform proper number of retries if the deletion of the items
        // fails. If all the retries are consumed, just return.
        int deleteRetry = 0;
        while (true) {
            // skip the items whose upload content status is 0
            Vector<PendingDelete> alreadyDeleted = new Vector<PendingDelete>();
            for (PendingDelete item : itemsToDelete) {
                if (item.getUploadStatus() == 0) {
                    alreadyDeleted.add(item);
                }
            }
            if (!alreadyDeleted.isEmpty()) {
                itemsToDelete.removeAll(alreadyDeleted);
            }
            // If nothing is left, for example because the id list was empty or no record was
            // found, the loop ends and the task still counts as completed.
            if (itemsToDelete.isEmpty()) {
                break;
            }

            try {
                // delete items for each plugin in chunks
                for (String source : uniqueGuids(itemsToDelete)) {
                    List<String> idsToDelete = new ArrayList<>();
                    for (int i =0;i<itemsToDelete.size();i++) {
                        if(itemsToDelete.get(i).getOrigin().equals(source)){
                            idsToDelete.add(itemsToDelete.get(i).getGuid());
                        }
                    }
                    // Throws on the first failed batch, which skips the local removal below for
                    // this origin.
                    deleteInBatches(idsToDelete, source, sapiHandler, MAX_BATCH_SIZE);

                    alreadyDeleted.clear();
                    for (PendingDelete item : itemsToDelete) {
                        // Local removal happens only after every batch of this origin has
                        // succeeded. Removing those items from the pending list means a retry
                        // resends only the origins still pending.
                        if (idsToDelete.contains(item.getGuid())) {
                            alreadyDeleted.add(item);
                            MediaMetadataUtils.removeFromDigitalLifeById(item.getId(), table);
                        }
                    }
                    if (!alreadyDeleted.isEmpty()) {
                        itemsToDelete.removeAll(alreadyDeleted);
                    }
                }
                // Reached only when all origins succeeded, which skips the retry counter.
                break;
            } catch (DeleteException e) {
                AppLogger.errorWithCause("ItemsDeleteTask", () -> cannotDeleteItemMessage(), e);
                // Counting passes: pass 0 fails and waits 1000 ms, pass 1 fails and waits 2000 ms,
                // and when pass 2 fails the task gives up. That is three attempts in all.
                if (deleteRetry >= 2) {
                    AppLogger.errorWithCause("ItemsDeleteTask", () -> deleteGivingUpMessage(), e);
                    return;
                }
                try {
                    // If the sleep is interrupted, the rest of the wait is skipped and the loop
                    // retries.
                    Thread.sleep(delayMs);
                } catch (Exception e1) {
                }
                delayMs *= 2;
            } catch (Exception e) {
                AppLogger.errorWithCause("ItemsDeleteTask", () -> deleteFailedMessage(), e);
                if (e instanceof PaymentRequiredException) {
                    errorCode = 1003;
                } else if (e instanceof IOException) {
                    errorCode = 1001;
                } else if (e instanceof SapiException) {
                    SapiException se = (SapiException) e;
                    if ("NO_CONNECTION".equals(se.getCode()) || "HTTP-400".equals(se.getCode())) {
                        errorCode = 1001;
                    }
                }
                return;
            }
            deleteRetry++;
        }

        completed = true;
    }


    /**
     * Each chunk from ChunkUtils.chunked becomes its own request. A failing chunk throws, so later
     * chunks of the same origin are not sent.
     */
    private void deleteInBatches(List<String> uids, String origin, SapiHandler handler, int batchSize) throws DeleteException, IOException {
        for (List<String> chunk : ChunkUtils.chunked(uids, batchSize)) {
            deleteBatch(chunk, origin, handler);
        }
    }

    /**
     * Produces the body {"data": {pluginName: [guid, ...]}}; for example, guids a and b under
     * plugin p give {"data":{"p":["a","b"]}}.
     */
    private json.JsonObject buildDeleteRequest(List<String> ids, String pluginName) throws JSONException {
        json.JsonObject req = new json.JsonObject();
        json.JsonObject data = new json.JsonObject();
        json.JsonArray guids = new json.JsonArray();
        for (String id : ids) {
            guids.add(id);
        }

        data.put(pluginName, guids);
        req.put("data", data);
        return req;
    }

    /**
     * An empty list sends no request.
     */
    private void deleteBatch(List<String> ids, String mediaType, SapiHandler handler) throws DeleteException, IOException {
        if (ids.isEmpty()) {
            return;
        }
        AppLogger.info("ItemsDeleteTask", () -> deletingItemsMessage(ids));
        handler.setProgressListener(new EmptyCallback());
        try {
            Vector<String> queryParams = new Vector<String>();
            // Every request is sent with softdelete=true.
            queryParams.addElement("softdelete=true");
            String pluginName = MediaTypePluginManager.getPluginName(mediaType);

            // The origin selects the path media/<origin>, while the plugin name from
            // MediaTypePluginManager becomes the JSON key in the body.
            final json.JsonObject response = handler.query(
                    "media/" + mediaType,
                    "delete",
                    queryParams,
                    null,
                    buildDeleteRequest(ids, pluginName),
                    "POST");


            // The progress listener is cleared only on a success without an error object; on the
            // other outcomes the EmptyCallback stays installed.
            if(response != null && !response.has("error")){
                handler.setProgressListener(null);
            }else if(response != null && response.has("error")){
                String code = response.getJsonObject("error").optString("code");
                // These three server error codes count as success. The method returns normally, so
                // the caller removes those items locally.
                if("MED-1016".equals(code) || "MED-1017".equals(code) || "PIC-1000".equals(code)){
                    return;
                }
                throw new DeleteException("SAPI error while deleting item");
            }

            else {
                // A null response is treated as a retryable DeleteException.
                throw new DeleteException("SAPI error while deleting item");
            }

        } catch (NotSupportedCallException e) {
            AppLogger.errorWithCause("ItemsDeleteTask", () -> unsupportedCallMessage(), e);
            // Turned into a DeleteException, so an unsupported call is retried like any other
            // delete failure.
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException e) {
            AppLogger.errorWithCause("ItemsDeleteTask", () -> authFailureMessage(), e);
            // Rethrown unchanged rather than wrapped, so it bypasses the DeleteException retry
            // path.
            throw e;
        } catch (JSONException e) {
            AppLogger.errorWithCause("ItemsDeleteTask", () -> jsonErrorMessage(), e);
            throw new DeleteException("JSON error");
        }
    }

    /**
     * Despite its name, this collects each distinct origin, not each guid, in the order first
     * seen.
     */
    private Vector<String> uniqueGuids(Vector<PendingDelete> itemsToDelete) {
        Vector<String> ret = new Vector<String>();
        for (PendingDelete item : itemsToDelete) {
            if (!ret.contains(item.getOrigin())) {
                ret.add(item.getOrigin());
            }
        }
        return ret;
    }

    private static String notLoggedInMessage() {
        return "User is not logged in, giving up";
    }

    private static String jsonErrorMessage() {
        return "JSON error";
    }

    private static String unsupportedCallMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String authFailureMessage() {
        return "Server authentication failure, try to login again";
    }

    private static String deletingItemsMessage(List ids) {
        return "Deleting items " + ids;
    }

    private static String deleteFailedMessage() {
        return "Cannot delete item, giving up";
    }


    /**
     * Sends the full original id list, including ids that were skipped, not found or left out for
     * upload status 0.
     */
    protected void sendDeleteMessage() {
        DeleteTaskMessage msg = new DeleteTaskMessage(1);
        msg.setIds(items);
        MessageBus.getInstance().post(msg);
    }

    // Runs the task: calls "deleteItems" and sends out the delete message if it completed.
    public void run() {
        // The finally block checks completed, which is true only when deleteItems reached its end.
        // A throwable that escapes still propagates, and no message is posted.
        try {
            deleteItems();
        } finally {
            if (completed) {
                sendDeleteMessage();
            }
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Private, so only this class throws or catches it. In deleteItems it either aborts the first
     * phase or triggers a retry in the second.
     */
    private static class DeleteException extends Exception {

        public DeleteException(String message) {
            super(message);
        }
    }
}
