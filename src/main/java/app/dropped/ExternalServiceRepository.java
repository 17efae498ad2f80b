/*
 * Keeps a local table cache of external services and refreshes it from the server through
 * ExternalServiceHandler. syncInBackground replaces the whole cache on a new thread under a
 * class-wide lock, then hands the fetched list to DroppedServicesHandler.
 * refreshServiceInBackground and the save methods instead upsert one service, matched by name.
 * Reads such as loadAllServices and findService go straight to the table and map records with
 * ExternalServiceMapper, and syncCompletable wraps the full sync in an RxJava Completable through
 * CompletableCallback.
 */
package app.dropped;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;

import app.dialog.PlatformLocator;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;

import java.io.IOException;
import java.util.Vector;

public class ExternalServiceRepository {

    /**
     * Column layout of the cache table; names must match those ExternalServiceMapper reads and
     * writes, and booleanColumns must stay parallel to this array.
     */
    private static final String[] columns = new String[] {
            "_id", // 0
            "name", // 1
            "display_name", // 2
            "account_name", // 3
            "authUrl", // 4
            "authType", // 5
            "last_used_album_id", // 6
            "last_used_album_name", // 7
            "last_used_album_privacy", // 8
            "has_albums", // 9
            "has_privacy", // 10
            "supports_recipients", // 11
            "supports_export_multiple", // 12
            "authorized", // 13
            "item_attributes", // 14
            "item_privacy_types", // 15
            "last_used_item_privacy_type", // 16
            "item_sources", // 17
            "api_key", // 18
            "connection_error", // 19
            "import_sources", // 20
            "import_status", // 21
            "album_privacy", // 22
            "album_attributes",  // 23
            "last_import_date", // 24
            "available", // 25
            "deprecated" // 26
    };

    /**
     * Parallel to columns by index: 1 marks _id and each column the mapper writes with setLong
     * (the flags and last_import_date), 0 marks the string columns.
     */
    private static final int[] booleanColumns = new int[] {
            1, // 0
            0, // 1
            0, // 2
            0, // 3
            0, // 4
            0, // 5
            0, // 6
            0, // 7
            0, // 8
            1, // 9
            1, // 10
            1, // 11
            1, // 12
            1, // 13
            0, // 14
            0, // 15
            0, // 16
            0, // 17
            0, // 18
            1, // 19
            0, // 20
            0, // 21
            0, // 22
            0, // 23
            1, // 24
            1, // 25
            1 // 26
    };

    /**
     * Static, so all repository instances share it and no two full syncs overlap; the
     * single-service paths and the reads do not take it.
     */
    private static final Object lock = new Object();

    protected Table table;
    private Controller controller;

    public ExternalServiceRepository(Controller controller) {
        this.controller = controller;
        // Obtains the table named external_services4 with this column layout from PlatformLocator
        // at construction, before any other method uses table.
        table = PlatformLocator.createOrUpdateTable("external_services4", columns, booleanColumns, 0, true);
    }

    /**
     * Progress hooks for the background refreshes: onStarted before any work, onFinished(true)
     * after success, onFinished(false) after an IOException.
     */
    public interface ServiceCallback {
        void onStarted();

        void onFinished(boolean success);
    }

    private void refreshFromEmitter(CompletableEmitter emitter) throws Throwable {
        ServiceCallback callback = new CompletableCallback(this, emitter);
        syncInBackground(callback);
    }

    /**
     * Each call starts its own thread and returns at once; callback may be null, and both
     * callbacks run on that worker thread.
     */
    public void syncInBackground(ServiceCallback callback) {

        new Thread(() -> {
            try {
                if (callback != null) {
                    callback.onStarted();
                }
                synchronized (lock) {
                    ExternalServiceHandler controller = createServiceHandler();
                    // Fetched before clearing, so an IOException from the server leaves the
                    // existing cache untouched.
                    Vector<ExternalService> allServices = controller.getServices();
                    // Between this clear and the end of the insert loop, readers that skip the
                    // lock, such as loadAllServices, can see an empty or partly refilled table.
                    clearServicesTable();

                    // The table was just cleared, so every service is inserted as a new record
                    for (ExternalService service : allServices) {
                        writeService(service, null, true);
                    }

                    // Runs while the lock is still held, after the cache already holds the new
                    // list.
                    new DroppedServicesHandler().handleDroppedServices(allServices);
                }
                if (callback != null) {
                    callback.onFinished(true);
                }

            } catch (IOException e) {
                Logger.errorWithCause("ExternalServices", () ->  "Failed to refresh external service from server", e);
                if (callback != null) {
                    callback.onFinished(false);
                }
            }
        }).start();
    }

    /**
     * Lazy: nothing runs until subscription, and each subscriber starts a separate sync thread;
     * the Completable completes once that sync reports finished.
     */
    public Completable syncCompletable() {
        return Completable.create(emitter -> refreshFromEmitter(emitter));
    }

    /**
     * Upserts one service by name without the sync lock, so it can interleave with a full sync
     * running on another thread.
     */
    public void refreshServiceInBackground(String serviceName, ServiceCallback callback) {

        new Thread(() -> {
            try {
                if (callback != null) {
                    callback.onStarted();
                }

                ExternalServiceHandler handler = createServiceHandler();
                ExternalService freshService = handler.getService(serviceName);

                updateExistingService(freshService);

                if (callback != null) {
                    callback.onFinished(true);
                }
            } catch (IOException e) {
                Logger.errorWithCause("ExternalServices", () ->  "Failed to refresh external service from server", e);
                if (callback != null) {
                    callback.onFinished(false);
                }
            }
        }).start();
    }

    /**
     * Opens and empties the table; an IOException is logged and otherwise ignored.
     */
    public void clearServicesTable() {
        try {
            table.open();
            table.clear();
        } catch (IOException e) {
            Logger.errorWithCause("ExternalServices", () ->  "Failed to load services cache", e);
        }
    }

    public void saveService(ExternalService service) {
        saveServiceRecord(service, true);
    }

    /**
     * Returns the first record whose name column matches, or null when nothing matches, the cursor
     * is null, or opening or querying fails; the cursor is closed in every case and errors while
     * closing are ignored.
     */
    private Record findServiceRecord(String serviceName) {
        try {
            table.open();

            TableFilter filter = table.newChange();
            filter.addCondition(
                table.getColumnIndex("name"),
                true,
                0,
                serviceName
            );

            Record existing = null;
            Cursor2 c = null;
            try {
                c = table.queryFiltered(filter);
                if (c != null && c.hasMoreElements()) {
                    existing = c.nextElement();
                }
            } catch (IOException e) {
                Logger.errorWithCause("ExternalServices", () ->  "Failed to load service", e);
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignored) {}
                }
            }

            return existing;
        } catch (IOException e) {
            Logger.errorWithCause("ExternalServices", () ->  "Failed to load service", e);
            return null;
        }
    }

    /**
     * With an existing record, a new record carrying its key is filled with every mapped column
     * and replaces it; otherwise a fresh record is inserted. Any exception is logged and
     * swallowed.
     */
    private void writeService(ExternalService service, Record existingRecord, boolean updateTimestamp) {
        try {
            table.open();

            if (existingRecord != null) {
                final Record updatedRecord = table.newRecordForKey(existingRecord.getKey());
                ExternalServiceMapper.populateRecord(updatedRecord, service);
                table.updateRecord(updatedRecord);
            } else {
                final Record serviceRecord = table.newRecord();
                ExternalServiceMapper.populateRecord(serviceRecord, service);
                table.insertRecord(serviceRecord);
            }
        } catch (Exception e) {
            Logger.errorWithCause("ExternalServices", () ->  "Failed to update service data", e);
        }
    }

    /**
     * Upsert by service name: look up, then write, so two services with the same name share one
     * record.
     */
    public void saveServiceRecord(ExternalService service, boolean updateTimestamp) {
        Record existingRecord = findServiceRecord(service.getServiceName());
        writeService(service, existingRecord, updateTimestamp);
    }

    public void updateExistingService(ExternalService service) {
        Record existingRecord = findServiceRecord(service.getServiceName());
        writeService(service, existingRecord, true);
    }

    /**
     * Adds deprecated as a long column defaulting to "0" inside a batch and returns false if open,
     * beginBatch, addColumn or commit throws. The table must be an AlterableTable, since the cast
     * sits outside the try; endBatch always runs and its IOException is ignored.
     */
    public boolean addDeprecatedColumn() {
        AlterableTable table = (AlterableTable) getTable();

        try {
            table.open();
            table.beginBatch();
            table.addColumn(
                    "deprecated",
                    "long",
                    "0");
            table.commitBatch();
        } catch (Exception e) {
            Logger.errorWithCause("ExternalServices", () -> "Error adding 'deprecated' column to external services table.", e);
            return false;
        } finally {
            try {
                table.endBatch();
            } catch (IOException e) {
            }
        }

        return true;
    }

    /**
     * Every server call in this class goes through this method, so a subclass can supply its own
     * handler.
     */
    protected ExternalServiceHandler createServiceHandler() {
        return new ExternalServiceHandler(controller);
    }

    /**
     * Maps every cached record, sorted by display_name ascending; returns an empty Vector, never
     * null, when the table is empty or a read fails.
     */
    public Vector<ExternalService> loadAllServices() {
        Vector<ExternalService> services = new Vector<>();

        try {
            table.open();

            Cursor2 c = null;
            try {
                TableFilter byName = new TableFilter();
                byName.setOrder("display_name", "ASC");
                c = table.queryFiltered(byName);

                if (c != null) {
                    while (c.hasMoreElements()) {
                        Record rec = c.nextElement();
                        ExternalService service = ExternalServiceMapper.fromRecord(rec);
                        services.add(service);
                    }
                }
            } catch (IOException e) {
                Logger.errorWithCause("ExternalServices", () ->  "Failed to load services", e);
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignored) {}
                }
            }
        } catch (IOException e) {
            Logger.errorWithCause("ExternalServices", () ->  "Failed to load services", e);
        }

        return services;
    }

    /**
     * Fetches from the server without touching the cache; returns null on IOException.
     */
    public ExternalService fetchService(String serviceName) {
        try {
            ExternalServiceHandler handler = createServiceHandler();
            ExternalService freshService = handler.getService(serviceName);
            return freshService;
        } catch (IOException e) {
            Logger.errorWithCause("ExternalServices", () ->  "Failed to refresh external service from server", e);
            return null;
        }
    }

    /**
     * Reads only the cache; returns null when no record has that name.
     */
    public ExternalService findService(String serviceName) {
        Record rec = findServiceRecord(serviceName);
        if (rec != null) {
            return ExternalServiceMapper.fromRecord(rec);
        }
        return null;
    }

    public Table getTable() {
        return table;
    }
}
