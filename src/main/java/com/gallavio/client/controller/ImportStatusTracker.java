/*
 * Tracks, for each external service keyed by service name, which source paths are known, which are
 * being imported and which have been reported. It then answers whether given paths still have
 * import status to surface. updateImportStatus and applyRefreshedFiles feed each service's state
 * from the service itself. RefreshMessage events from the bus, registered for in the constructor,
 * clear or mark those paths in every tracked service. Changes are published as
 * ServiceImportStatusChangedMessage posts, and receiveMessage runs on the posting thread because
 * runOnSeparateThread returns false.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.util.bus.BusMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.bus.Bus;
import app.bus.MessageHandler;

import app.dropped.ExternalService;

import app.localization.MessageResolver;

import app.plugins.SourceManager;
import app.plugins.SyncSource;

/**
 * Centralized updater of import status.
 */
public class ImportStatusTracker implements MessageHandler {

    /**
     * Two ExternalService objects with the same name share one state, and that state keeps the
     * first service object seen, which its notifications carry.
     */
    private Map<String, ServiceImportState> trackers = new HashMap<>();
    private final SourceManager session;
    private final MessageResolver strings;

    public ImportStatusTracker(Controller controller) {
        this.strings = controller.getStorage();
        this.session = controller.getTaskQueue();
        Bus.register(RefreshMessage.class, this);
    }

    /**
     * Creates and stores state on first lookup, so every public method that takes a service also
     * starts tracking it.
     */
    private ServiceImportState getTracker(ExternalService externalService) {

        if (!trackers.containsKey(externalService.getServiceName())) {
            ServiceImportState tracker = new ServiceImportState(externalService);
            trackers.put(externalService.getServiceName(), tracker);
            return tracker;
        }
        return trackers.get(externalService.getServiceName());
    }

    public void updateImportStatus(ExternalService externalService) {

        ServiceImportState serviceTracker = getTracker(externalService);
        serviceTracker.refreshFromSnapshot(externalService.getImportSources());
    }

    /**
     * True when any entry is importing or in the known set, whatever its reported state.
     */
    public boolean isChangedForService(ExternalService externalService, Vector<String> affectedEntries) {
        ServiceImportState serviceTracker = getTracker(externalService);
        return serviceTracker.containsAnyImporting(affectedEntries);
    }

    /**
     * Only services already tracked are checked; with none tracked the result is false.
     */
    public boolean hasAnyChange(Vector<String> paths) {
        for (ServiceImportState tracker : trackers.values()) {
            if (tracker.hasPendingReport(paths)) {
                return true;
            }
        }
        return false;
    }

    // Handle the consequences of a change of status in this service
    public void applyRefreshedFiles(ExternalService externalService, Vector<String> refreshedFiles) {
        ServiceImportState serviceTracker = getTracker(externalService);
        serviceTracker.syncWithService(externalService, refreshedFiles);
    }

    /**
     * knownItems holds the latest snapshot of source paths, importingItems the paths the service
     * lists while its status is importing, and reportedItems the paths already passed through a
     * sync or refresh; hasSnapshot tells whether knownItems was filled during the current import
     * run.
     */
    private class ServiceImportState {
        final Vector<String> reportedItems;
        final Vector<String> knownItems;
        final Vector<String> importingItems;
        boolean hasSnapshot = false;
        private final ExternalService service;

        public ServiceImportState(ExternalService service) {
            reportedItems = new Vector<>();
            knownItems = new Vector<>();
            importingItems = new Vector<>();
            this.service = service;
        }

        private void notifyStatus(String itemId) {
            Bus.post(new ServiceImportStatusChangedMessage(service, itemId));
        }

        // Replaces the known items with the given snapshot and
        // notifies the status of each of them.
        public void refreshFromSnapshot(Vector<String> importedSources) {
            // Set before the null check, so a null snapshot still counts as taken and stops
            // syncWithService from rebuilding knownItems.
            hasSnapshot = true;
            knownItems.clear();
            if (importedSources == null) {
                return;
            }
            knownItems.addAll(importedSources);
            for (String itemId : importedSources) {
                notifyStatus(itemId);
            }
        }


        // Records the items currently being imported by the service and
        // marks the affected paths as reported.
        public void syncWithService(ExternalService extService, Vector<String> affectedSourcePaths) {
            Vector<String> sources = extService.getImportSources();
            importingItems.clear();
            // importingItems is cleared on every call and refilled only while the status equals
            // "importing", so a finished import leaves it empty.
            if ("importing".equals(extService.getImportStatus())) {
                if(sources != null) {
                    importingItems.addAll(sources);
                }
            }
            if (!importingItems.isEmpty()) {
                // Only the first sync of an import run rebuilds knownItems, keeping the affected
                // paths the service also lists; e.g. affected [a, b] with importing [b, c] gives
                // known [b], and after the loop below reported becomes [b, a].
                if (!hasSnapshot) {
                    knownItems.clear();
                    for(String affectedFilePath : affectedSourcePaths) {
                        if (importingItems.contains(affectedFilePath)) {
                            reportedItems.add(affectedFilePath);
                            knownItems.add(affectedFilePath);
                        }
                    }
                    hasSnapshot = true;
                }
            } else {
                // Once the service is not importing, the next import run will take a fresh
                // snapshot.
                hasSnapshot = false;
            }
            // Every affected path ends up in reportedItems; this loop adds only those not already
            // present.
            for(String affectedFilePath : affectedSourcePaths) {
                if (!reportedItems.contains(affectedFilePath)) {
                    reportedItems.add(affectedFilePath);
                }
            }
        }

        public boolean containsAnyImporting(Vector<String> entries) {

            for (String entry: entries) {
                if (importingItems.contains(entry) || knownItems.contains(entry)) {
                    return true;
                }
            }
            return false;
        }


        public boolean hasPendingReport(Vector<String> paths) {
            for (String path: paths) {
                // A path is pending while it is importing, or while it is known but not yet
                // reported.
                if (importingItems.contains(path) || (knownItems.contains(path) && !reportedItems.contains(path))) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Clears a path's reported mark and drops it from knownItems only if it was both known and
         * reported.
         */
        public void acknowledge(Vector<String> paths) {
            for (String path: paths) {
                if (knownItems.contains(path) && reportedItems.contains(path)) {
                    knownItems.remove(path);
                }
                reportedItems.remove(path);
            }
        }
        /**
         * Marks only known, unreported paths; unknown paths are left alone.
         */
        public void markReported(Vector<String> paths) {
            for (String path: paths) {
                if (knownItems.contains(path) && !reportedItems.contains(path)) {
                    reportedItems.add(path);
                }
            }
        }

        /**
         * Same as acknowledge, but also posts a status change for each path dropped from
         * knownItems.
         */
        public void acknowledgeAndNotify(Vector<String> paths) {
            for (String path: paths) {
                if (knownItems.contains(path) && reportedItems.contains(path)) {
                    knownItems.remove(path);
                    notifyStatus(path);
                }
                reportedItems.remove(path);
            }
        }
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        if (msg instanceof RefreshMessage) {
            RefreshMessage rmsg = (RefreshMessage) msg;

            SyncSource adapter = rmsg.getFile();
            if (adapter == null) {
                return;
            }
            // Messages with no adapter or no keys change nothing.
            Vector<String> affectedFiles = adapter.getKeys();
            if (affectedFiles == null || affectedFiles.isEmpty()) {
                return;
            }

            for (ServiceImportState tracker : trackers.values()) {
                // getSize() is read as a stage: 2, or any refreshed message, acknowledges
                // silently, 1 acknowledges and notifies, 0 marks reported, and any other value
                // does nothing.
                int stage = rmsg.getSize();
                if (stage == 2 || rmsg.isRefreshed()) {
                    tracker.acknowledge(affectedFiles);
                } else if (stage == 1) {
                    tracker.acknowledgeAndNotify(affectedFiles);
                } else if (stage == 0) {
                    tracker.markReported(affectedFiles);
                }
            }

        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }
}
