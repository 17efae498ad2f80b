/*
 * Starts forced uploads for a set of item ids from one sync source and reports once, through an
 * UploadCompletionAction, when every item has finished. uploadAndNotify registers a new bus
 * listener, records the action in pendingActions, completes already-uploaded items at once and
 * queues the rest with the upload service. The listener then matches each finished-upload message
 * to pending actions and marks the item succeeded or failed. An action that stops being pending is
 * removed and that listener unregisters. pendingActions belongs to one trigger and is guarded by
 * synchronizing on it, while the listeners vector is static and shared by all triggers.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.transfer.upload.ItemIsOversizeException;
import com.gallavio.transfer.upload.PendingUpload;
import com.gallavio.transfer.upload.PendingUploadFactory;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import app.bus.Bus;
import app.bus.MessageHandler;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

/**
 * Starts the upload of the given items and notifies an action once all of them have finished.
 */
public class UploadAndNotifyTrigger {

    final private String triggerName = "UploadAndNotifyTrigger";

    protected Controller controller;

    private final Vector<UploadCompletionAction> pendingActions = new Vector<UploadCompletionAction>();

    private static final Vector<UploadMessageListener> listeners = new Vector<UploadMessageListener>();

    public UploadAndNotifyTrigger(Controller controller) {
        this.controller = controller;
    }

    /**
     * Creates a completion action that bridges to the supplied {@link UploadCallback}.
     */
    public UploadCompletionAction createAction(SyncSource source, Vector<Long> itemIds, final UploadCallback callback) {
        // With a null callback both hooks do nothing; otherwise commit maps to commit, and a
        // partial result maps to onResult with the same two flags.
        return new UploadCompletionAction(source, itemIds) {
            @Override
            protected void onCommit() {
                if (callback != null) {
                    callback.commit();
                }
            }

            @Override
            protected void onPartialCommit(boolean hasErrors, boolean hasOther) {
                if (callback != null) {
                    callback.onResult(hasErrors, hasOther);
                }
            }
        };
    }

    /**
     * Each call registers its own listener before any item is examined, so it is in place before
     * uploads are inserted. The rest runs while holding pendingActions, so no listener can process
     * this action until it is fully set up.
     */
    public void uploadAndNotify(UploadCompletionAction action, boolean byPass) {
        UploadMessageListener listener = new UploadMessageListener();
        Bus.register(UploadTaskMessage.class, listener);
        listeners.add(listener);

        synchronized (pendingActions) {

            pendingActions.addElement(action);
            SyncSource uploadSource = action.source;

            // These two parallel lists collect, at the same index, each found record that is not
            // yet uploaded and its id.
            ArrayList<Record> skippedAlreadyUploadedItems = new ArrayList<Record>();
            ArrayList<Long> skippedAlreadyUploadedIds = new ArrayList<Long>();
            Iterator<Long> it = action.itemIds.iterator();

            while (it.hasNext()) {
                Long itemId = it.next();

                Record item = MediaMetadataUtils.findItemByKey(
                        itemId,
                        uploadSource.getTable());

                if (item != null) {

                    // Items already uploaded with a path finish immediately, so an action whose
                    // items are all uploaded commits before this method returns.
                    if (MediaMetadataUtils.isUploadedWithPath(item)) {
                        Logger.debugWith(triggerName, () -> "Item has been already uploaded");
                        UploadCompletionAction.completeItem(action, itemId);
                    } else {
                        Logger.debugWith(triggerName, () -> "Starting selective upload for item: " + itemId);
                        skippedAlreadyUploadedItems.add(item);
                        skippedAlreadyUploadedIds.add(itemId);
                    }
                }
            }

            if (!skippedAlreadyUploadedItems.isEmpty()) {
                PendingUpload pendingUpload = null;

                Set<PendingUpload> pendingUploads = new HashSet<PendingUpload>();
                Iterator<Record> itpending = skippedAlreadyUploadedItems.iterator();
                Iterator<Long> idpending = skippedAlreadyUploadedIds.iterator();

                while (itpending.hasNext()) {
                    // The id is read before the try so both iterators advance together and the
                    // oversize branch still knows which id failed.
                    Long pendingId = idpending.next();
                    try {
                        pendingUpload = PendingUploadFactory.createForcedUpload(
                                itpending.next(),
                                uploadSource.getId(),
                                byPass
                        );
                        pendingUploads.add(pendingUpload);
                    } catch (ItemIsOversizeException e) {
                        // The oversize item gets no upload and is completed here as failed.
                        Logger.errorWith(triggerName, () -> "Item will be skipped due to it's size");
                        // Recording the id in failedItems first makes the action end with a
                        // partial commit flagged as an error.
                        action.failedItems.add(pendingId);
                        UploadCompletionAction.completeItem(action, pendingId);
                    }
                }

                // Passes the whole set in one call, even when every item was oversize and the set
                // is empty.
                controller.getUploadService().insertAll(pendingUploads);
            }

            // Covers actions finished entirely inside this method, e.g. two ids both already
            // uploaded: the action is dropped and this call's listener unregisters right away.
            if (!action.isPending()) {
                pendingActions.remove(action);
                Bus.unregister(UploadTaskMessage.class, listener);
                listeners.remove(listener);
            }
        }
    }

    /**
     * Handles finished-upload messages for this trigger's actions; several of these listeners may
     * be registered at once, one per uploadAndNotify call.
     */
    private class UploadMessageListener implements MessageHandler {

        @Override
        public void receiveMessage(BusMessage busMessage) {
            if (busMessage instanceof UploadTaskMessage) {
                UploadTaskMessage uploadTaskMessage = (UploadTaskMessage) busMessage;
                // Messages of any other type are ignored.
                if (uploadTaskMessage.getType() == 3) {
                    Long itemId = uploadTaskMessage.getId();
                    synchronized (pendingActions) {
                        Iterator<UploadCompletionAction> iterator = pendingActions.iterator();

                        while (iterator.hasNext()) {
                            UploadCompletionAction uploadAction = iterator.next();
                            // Matches on the action's source and on the id still being pending;
                            // the pending check also stops a second registered listener from
                            // recording an item the first one already removed.
                            if (!UploadCompletionAction.matchesSource(uploadAction, uploadTaskMessage.getItemFile())) {
                                continue;
                            }
                            if (!UploadCompletionAction.hasPendingItem(uploadAction, itemId)) {
                                continue;
                            }
                            if (uploadAction.isPending()) {
                                // A status other than -1 counts as a failure with that status as
                                // the error code; -1 counts as a success, passing the message's
                                // getSize value as the upload status.
                                if (uploadTaskMessage.getStatus() != -1) {
                                    uploadAction.markItemFailed(itemId, uploadTaskMessage.getStatus());
                                } else {
                                    uploadAction.markItemSucceeded(itemId, uploadTaskMessage.getSize());
                                }
                            }
                            // A finished action leaves pendingActions, and this listener
                            // unregisters and drops itself from the shared vector.
                            if (!uploadAction.isPending()) {
                                iterator.remove();
                                Bus.unregister(UploadTaskMessage.class, this);
                                listeners.remove(this);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean runOnSeparateThread() {
            return false;
        }
    }

    /**
     * Tracks one upload request: pendingItems starts as a copy of the ids, each finished item is
     * sorted into an outcome list and removed, and the commit hooks run when the last id leaves.
     * As a non-static inner class it is created through a trigger, whose controller supplies
     * storage and configuration.
     */
    abstract public class UploadCompletionAction {

        final private String actionName = "ActionToPerformAfterUpload";

        protected SyncSource source;
        private boolean committed = false;
        protected Vector<Long> itemIds;

        protected MessageResolver settings;
        protected Configuration configuration;

        private Vector<Long> succeededItems;
        private Vector<Long> failedItems;
        private Vector<Long> skippedItems;
        private Vector<Long> otherItems;
        private Vector<Long> deferredItems;
        private Vector<Long> conflictItems;
        protected Vector<Long> pendingItems;

        private int lastStatus;
        private final Object lock = new Object();

        /**
         * Instantiates a new Upload completion action.
         *
         * @param source  the source
         * @param itemIds the item ids
         */
        public UploadCompletionAction(SyncSource source, Vector<Long> itemIds) {
            this.source = source;
            this.itemIds = itemIds;
            // A copy, so removing finished ids leaves the caller's vector intact; Vector.remove
            // drops one occurrence, so an id listed twice must finish twice.
            this.pendingItems = new Vector<Long>(itemIds);

            settings = controller.getStorage();
            this.configuration = controller.getConfiguration();

            succeededItems = new Vector<Long>();
            failedItems = new Vector<Long>();
            skippedItems = new Vector<Long>();
            otherItems = new Vector<Long>();
            deferredItems = new Vector<Long>();
            conflictItems = new Vector<Long>();
        }

        static void completeItem(UploadCompletionAction action, Long itemId) {
            action.onItemFinished(itemId);
        }

        static boolean hasPendingItem(UploadCompletionAction action, Long itemId) {
            return action.containsItem(itemId);
        }

        static boolean matchesSource(UploadCompletionAction action, app.sync.model.SyncSource uploadSource) {
            return action.isSameUploadTask(uploadSource);
        }

        /**
         * Failed, deferred or conflict items make the outcome an error, and other items set
         * hasPending; succeeded and skipped items alone lead to onCommit. E.g. two items with
         * status 2 plus a failure with code 1004 commit fully, while one item with status 7 gives
         * onPartialCommit(true, false).
         */
        private void onItemFinished(Long itemId) {
            Logger.traceWith(actionName, () -> "itemUploadCompleted: " + itemId);
            synchronized (lock) {
                if (committed) {
                    return;
                }
                pendingItems.remove(itemId);
                if (pendingItems.isEmpty()) {
                    final boolean isError = !failedItems.isEmpty() || !deferredItems.isEmpty() || !conflictItems.isEmpty();
                    final boolean hasPending = !otherItems.isEmpty();
                    if (isError || hasPending) {
                        onPartialCommit(isError, hasPending);
                    } else {
                        onCommit();
                    }
                    // Set inside the lock right after the hook returns, so the hooks run at most
                    // once per action and later finishes are ignored.
                    committed = true;
                }
            }
        }

        private boolean containsItem(Long itemId) {
            return pendingItems.contains(itemId);
        }

        /**
         * Compares by reference, so only the very same source object matches.
         */
        private boolean isSameUploadTask(app.sync.model.SyncSource uploadSource) {
            return source.getSource() == uploadSource;
        }

        /**
         * Called when some items failed or ended in another state
         */
        protected void onPartialCommit(boolean isError, boolean hasPending) {
            Logger.debugWith(actionName, () -> "Commit aborted");
        }

        /**
         * Override this to perform the action if successfully committed
         */
        protected abstract void onCommit();

        /**
         * Mark item as failed upload
         *
         * @param itemId The itemId of the failed upload item
         */
        public void markItemFailed(Long itemId, int errorCode) {
            Logger.traceWith(actionName, () -> "itemUploadFailed: " + itemId);
            // Code 1004 is filed as skipped, which does not count as an error at commit; any other
            // code is a failure.
            if (errorCode == 1004) {
                skippedItems.add(itemId);
            } else {
                failedItems.add(itemId);
            }
            this.lastStatus = errorCode;
            onItemFinished(itemId);
        }

        /**
         * Mark item as uploaded successfully
         *
         * @param itemId       The itemId of the successfully uploaded item
         * @param uploadStatus The upload status
         */
        public void markItemSucceeded(Long itemId, long uploadStatus) {
            Logger.traceWith(actionName, () -> "itemUploadSucceeded" + " itemId=" + itemId + " uploadStatus=" + uploadStatus);
            // Status 2 is a success, 7 is deferred and 5 is a conflict, the last two counting as
            // errors; any other value goes to otherItems and sets hasPending.
            if (uploadStatus == 2L) {
                succeededItems.add(itemId);
            } else if (uploadStatus == 7L) {
                deferredItems.add(itemId);
            } else if (uploadStatus == 5L) {
                conflictItems.add(itemId);
            } else {
                otherItems.add(itemId);
            }
            onItemFinished(itemId);
        }

        /**
         * If the action is still pending
         *
         * @return True if still pending commit, otherwise False
         */
        public boolean isPending() {
            synchronized (lock) {
                return !committed;
            }
        }
    }

    /**
     * Callback to get notified about upload completion result
     */
    public interface UploadCallback {
        /**
         * Partial commit for recording errors
         *
         * @param hasFatalErrors Some items failed to upload
         * @param hasOther Other items have been processed
         */
        void onResult(boolean hasFatalErrors, boolean hasOther);

        /**
         * callback method called if all items have been successfully committed
         */
        void commit();
    }
}
