/*
 * Keeps one shared library instance, built by the first acquire and closed by the matching last
 * release. A single worker thread runs the asynchronous queries, saves and updates, and the final
 * database close. The query, save, delete, update and reconcile paths hold the instance lock while
 * they touch the database, and post their notifications after releasing it. A reconcile pass reads
 * a device's stored entities by device id and matches reported ones by persistent id. It writes
 * what is new or dirty, deletes what is missing when asked, links items to groups, and reports
 * through the RECONCILE_ bits and an optional NotificationBatch.
 */
package com.altarel.IMP.medialibrary;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.media4.MediaLibraryDatabase;
import app.media4.MediaLibrarySaveListener;
import app.media4.MediaPropertyPredicate;
import app.media4.MediaQueryCallback;
import app.media4.NotificationCenter;
import app.media4.PreferenceStore;
import app.media4.RtLog2;

/**
 * The media library: the entities of medialibrary.db (items, groups, participants, share events,
 * notifications), their queries and saves, and the reconciling of what a device reports with what
 * the library holds. Every change is announced with NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE. Held by
 * acquire/release; the instance lives while it is acquired.
 */
public final class MediaLibrary {
    private static final String TAG = "RP-MediaLibrary";

    /**
     * Bit of a reconcile's result: the pass ran to its end.
     */
    public static final int RECONCILE_COMPLETE = 4;
    /**
     * Bit of a reconcile's result: the library changed.
     */
    public static final int RECONCILE_CHANGED = 1;

    /**
     * Null whenever referenceCount is 0, so callers of getInstance then get null.
     */
    private static MediaLibrary instance;
    /**
     * The number of acquire calls not yet matched by a release; guarded by the class lock.
     */
    private static int referenceCount;

    private final MediaLibraryDatabase database;
    /**
     * A single thread, so queued tasks run in submission order; release relies on this to close
     * the database only after work already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks queued or running on the worker plus reconcile passes in progress.
     */
    private final AtomicInteger activeTasks = new AtomicInteger();

    /**
     * Gathers the change notifications of one operation into one, posted when the batch ends. A
     * batch can be aborted; the operation then stops with AbortedException at its next check.
     */
    public static final class NotificationBatch {
        /**
         * Cleared by end; isActive combines it with aborted.
         */
        private volatile boolean active = true;
        private volatile boolean aborted;
        /**
         * Null until begin and again after end; addToNotification drops data while it is null.
         */
        private MediaLibraryNotification<MediaObject> notification;

        public boolean isActive() {
            return active && !aborted;
        }

        public boolean isAborted() {
            return aborted;
        }

        public void abort() {
            aborted = true;
        }

        public synchronized boolean hasNotification() {
            return notification != null;
        }

        synchronized void begin() {
            // Replaces any notification already gathered, so a second begin discards what the
            // first one collected.
            notification = new MediaLibraryNotification<>(null, null, null);
        }

        @SuppressWarnings("unchecked")
        public synchronized void addToNotification(List<?> primaryItems, List<?> removedItems, List<?> changedItems) {
            if (notification == null) {
                return;
            }
            // Appends, so several passes that share a batch add up into one notification.
            notification.getPrimaryItems().addAll((List<MediaObject>) primaryItems);
            notification.getRemovedItems().addAll((List<MediaObject>) removedItems);
            notification.getChangedItems().addAll((List<MediaObject>) changedItems);
        }

        void checkAborted() throws AbortedException {
            // Checked between entities in reconcileType, so an abort takes effect at the next
            // entity rather than in the middle of a write.
            if (aborted) {
                throw new AbortedException();
            }
        }

        /**
         * Ends the batch and posts what it gathered, if anything.
         */
        void end() {
            MediaLibraryNotification<MediaObject> pending;
            synchronized (this) {
                // Swapped out under the lock and posted after it, so listeners run without the
                // batch's monitor held, and a second end finds nothing to post.
                pending = notification;
                notification = null;
                active = false;
            }
            if (pending != null) {
                MediaLibraryNotification.notifyAll(pending.getPrimaryItems(), pending.getRemovedItems(), pending.getChangedItems(), null, null);
            }
        }
    }

    private MediaLibrary(Context context) {
        database = new MediaLibraryDatabase(context);
        // Opened once here; the database stays open until the last release closes it on the
        // worker.
        database.openWritableDatabase();
    }

    public static synchronized void acquire(Context context) {
        if (referenceCount == 0) {
            // Keeps the application context rather than the caller's context.
            instance = new MediaLibrary(context.getApplicationContext());
        }
        referenceCount++;
    }

    public static void release() {
        MediaLibrary closing = null;
        synchronized (MediaLibrary.class) {
            referenceCount--;
            // An extra release is clamped at 0 instead of going negative; the next acquire then
            // builds a new instance.
            if (referenceCount <= 0) {
                referenceCount = 0;
                closing = instance;
                instance = null;
            }
        }
        if (closing != null) {
            final MediaLibrary toClose = closing;
            // Queued behind any tasks already on the worker, so they finish before the database
            // closes; shutdown then refuses new tasks.
            toClose.worker.execute(new Runnable() {
                @Override
                public void run() {
                    toClose.database.close();
                }
            });
            toClose.worker.shutdown();
        }
    }

    public static MediaLibrary getInstance() {
        return instance;
    }

    public MediaLibraryDatabase getDatabase() {
        return database;
    }

    public NotificationBatch createBatch() {
        return new NotificationBatch();
    }

    public int getActiveTaskCount() {
        return activeTasks.get();
    }

    /**
     * Notes the time of the last complete scan of the devices.
     */
    public void markRefreshed() {
        // Stores the current wall-clock milliseconds under medialibrary.refreshed, then tells
        // observers.
        PreferenceStore.putLong("medialibrary.refreshed", System.currentTimeMillis());
        NotificationCenter.getInstance().postNotification("NOTIFICATION_MEDIA_LIBRARY_DID_REFRESH", this, null);
    }

    public void onMemoryTrim(int level) {
        // The cache is disabled only at the highest trim level; lower levels leave it on.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            database.disableCache();
        }
    }

    // ---- queries

    @SuppressWarnings("unchecked")
    public synchronized <T extends MediaObject> List<T> queryEntitiesQuietly(MediaPropertyQuery query) {
        List<T> result = new ArrayList<>();
        // The entity class is the first parameter type of the query type's table; database rows
        // are read as that class, and additional items are kept only if they are instances of it.
        Class<?> entityClass = database.getSchema().getTable(query.getType()).parameterTypes[0];
        Cursor cursor = null;
        try {
            cursor = database.query(query);
            while (cursor != null && cursor.moveToNext()) {
                MediaObject entity = database.readEntity(cursor, entityClass);
                if (entity != null) {
                    result.add((T) entity);
                }
            }
        } catch (Exception e) {
            // A failing query is logged, and the rows read before the failure are still returned.
            RtLog2.errorWithCause(TAG, "query failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Additional items are appended after the database rows and are not checked against them
        // for duplicates.
        if (query.getAdditionalItems() != null) {
            for (MediaObject entity : query.getAdditionalItems()) {
                if (entityClass.isInstance(entity)) {
                    result.add((T) entity);
                }
            }
        }
        return result;
    }

    public List<MediaItem> queryItems(MediaPropertyQuery query) {
        return queryEntitiesQuietly(query);
    }

    /**
     * @return The number of rows the query selects.
     */
    public synchronized int executeBlockingQueryQuietly(MediaPropertyQuery query) {
        try {
            // A negative count from the database becomes 0, and so does any failure.
            return Math.max(database.countRows(query), 0);
        } catch (Exception e) {
            RtLog2.errorWithCause(TAG, "count failed", e);
            return 0;
        }
    }

    public <T extends MediaObject> void queryAsyncAll(MediaPropertyQuery query, MediaQueryCallback<T> callback) {
        runQueryAsync(query, 0, null, callback);
    }

    /**
     * Runs the query on the library's thread; a query whose batch was aborted meanwhile reports an
     * AbortedException instead.
     */
    public <T extends MediaObject> void runQueryAsync(final MediaPropertyQuery query, int priority, final NotificationBatch batch, final MediaQueryCallback<T> callback) {
        submit(new Runnable() {
            @Override
            public void run() {
                // The abort is checked only when the task starts; a query that is already running
                // completes normally.
                if (batch != null && batch.isAborted()) {
                    callback.onQueryComplete(MediaLibrary.this, query, null, new AbortedException());
                    return;
                }
                List<T> results = queryEntitiesQuietly(query);
                callback.onQueryComplete(MediaLibrary.this, query, results, null);
            }
        });
    }

    public List<MediaItem> getGroupItems(MediaItemGroup group) {
        List<MediaItem> items = new ArrayList<>();
        // An unsaved group has no entries to read, so an empty list is returned without touching
        // the database.
        if (group.getObjectID() == 0) {
            return items;
        }
        synchronized (this) {
            for (MediaObject entry : database.getGroupEntries(group.getObjectID(), null)) {
                if (entry instanceof MediaItem) {
                    items.add((MediaItem) entry);
                }
            }
        }
        return items;
    }

    public List<MediaItemGroup> getChildGroups(MediaItemGroup group) {
        List<MediaItemGroup> groups = new ArrayList<>();
        synchronized (this) {
            for (MediaObject child : database.getChildGroups(group.getObjectID())) {
                if (child instanceof MediaItemGroup) {
                    groups.add((MediaItemGroup) child);
                }
            }
        }
        return groups;
    }

    // ---- saving and deleting

    public void saveEntityNow(MediaEntity entity) {
        List<MediaObject> changed = new ArrayList<>(1);
        synchronized (this) {
            write(entity);
            changed.add(entity);
        }
        // Writes and notifies on the caller's thread; the notification is posted after the lock is
        // released.
        MediaLibraryNotification.notifyChangedItems(changed, null, null);
    }

    public void saveEntity(MediaObject entity, MediaLibrarySaveListener listener) {
        List<MediaObject> list = new ArrayList<>(1);
        list.add(entity);
        saveEntities(list, listener);
    }

    public void saveGroup(MediaItemGroup group, MediaLibrarySaveListener listener) {
        saveEntity(group, listener);
    }

    /**
     * Writes the entities on the library's thread, then tells the listener.
     */
    public void saveEntities(final List<? extends MediaObject> entities, final MediaLibrarySaveListener listener) {
        // Copied now so that later changes to the caller's list do not affect what the worker
        // writes.
        final List<MediaObject> toSave = new ArrayList<MediaObject>(entities);
        submit(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    synchronized (MediaLibrary.this) {
                        for (MediaObject entity : toSave) {
                            write(entity);
                        }
                    }
                    // Posted only when every write succeeded; on a failure, the entities written
                    // before it stay written and no notification is sent.
                    MediaLibraryNotification.notifyChangedItems(toSave, null, null);
                } catch (Exception e) {
                    RtLog2.errorWithCause(TAG, "save failed", e);
                    error = e;
                }
                if (listener != null) {
                    // Called with null on success and with the exception on failure.
                    listener.mediaLibraryDidSave(MediaLibrary.this, error);
                }
            }
        });
    }

    public int deleteMediaEntitiesQuietly(List<? extends MediaObject> entities) {
        int deleted = 0;
        List<MediaObject> removed = new ArrayList<>();
        synchronized (this) {
            for (MediaObject entity : entities) {
                try {
                    // Only rows actually deleted are counted and reported; a failing delete is
                    // logged and the loop moves on.
                    if (database.deleteEntity(entity) > 0) {
                        deleted++;
                        removed.add(entity);
                    }
                } catch (Exception e) {
                    RtLog2.errorWithCause(TAG, "delete failed", e);
                }
            }
            // Only entities that were deleted are evicted from the cache.
            database.removeEntitiesFromCache(removed);
        }
        // Posted even when nothing was removed, with an empty list.
        MediaLibraryNotification.notifyAll(null, removed, null, null, null);
        return deleted;
    }

    public int deleteQueriedEntitiesQuietly(MediaPropertyQuery query) {
        // Reads the matching entities first, then deletes them one by one; the return value counts
        // the rows deleted.
        List<MediaObject> removed = queryEntitiesQuietly(query);
        return deleteMediaEntitiesQuietly(removed);
    }

    public void updateItems(MediaPropertyQuery query, List<UpdateOperation> operations) {
        List<MediaObject> changed;
        synchronized (this) {
            // The rows are updated first, then the same query is read back to get the entities to
            // announce, and those are evicted from the cache.
            database.updateRows(query, operations);
            changed = queryEntitiesQuietly(query);
            database.removeEntitiesFromCache(changed);
        }
        MediaLibraryNotification.notifyChangedItems(changed, null, null);
    }

    public void applyUpdatesAsync(final MediaPropertyQuery query, final List<UpdateOperation> operations, final MediaLibrarySaveListener listener) {
        submit(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    // Unlike saveEntities, errors are not logged here; they are only handed to the
                    // listener.
                    updateItems(query, operations);
                } catch (Exception e) {
                    error = e;
                }
                if (listener != null) {
                    listener.mediaLibraryDidSave(MediaLibrary.this, error);
                }
            }
        });
    }

    // ---- reconciling

    /**
     * Makes the library's entities of a device match the full list the device reports: new ones
     * are added, known ones take the reported values of the given properties (all of them when
     * none are given), and the ones no longer reported are removed.
     */
    public int reconcileDevice(String deviceId, Collection<? extends MediaItem> items, Collection<? extends MediaEntity> groups,
                               Set<MediaProperty> properties, int options, NotificationBatch batch) throws AbortedException {
        // Example: with stored pids a and b and reported pids a and c, a is updated, c is added
        // and b is deleted, so the result is 1 | 4 = 5.
        return reconcile(deviceId, items, groups, properties, true, batch);
    }

    /**
     * Applies the changes a device reports: entities removed and entities added or changed.
     */
    public int reconcileChangesForDevice(String deviceId, List<? extends MediaEntity> removedItems, List<? extends MediaEntity> items,
                                         List<? extends MediaEntity> removedGroups, List<? extends MediaEntity> groups,
                                         Set<MediaProperty> properties, int options, NotificationBatch batch) throws AbortedException {
        // Deletions run before the reconcile, and each list sets RECONCILE_CHANGED when at least
        // one row went. For example, two items deleted with nothing else changed yield 1 | 4 = 5.
        int result = 0;
        if (removedItems != null && !removedItems.isEmpty()) {
            result |= deleteMediaEntitiesQuietly(removedItems) > 0 ? RECONCILE_CHANGED : 0;
        }
        if (removedGroups != null && !removedGroups.isEmpty()) {
            result |= deleteMediaEntitiesQuietly(removedGroups) > 0 ? RECONCILE_CHANGED : 0;
        }
        // removeMissing is false, so stored entities that are not listed are kept.
        return result | reconcile(deviceId, items, groups, properties, false, batch);
    }

    /**
     * Saves stories of the given type and subtype: each group takes them before it is written.
     */
    public int reconcileStories(List<? extends MediaEntity> groups, List<? extends MediaEntity> removedGroups, int groupType, int groupSubtype,
                                int options, NotificationBatch batch) throws AbortedException {
        int result = 0;
        if (removedGroups != null && !removedGroups.isEmpty()) {
            result |= deleteMediaEntitiesQuietly(removedGroups) > 0 ? RECONCILE_CHANGED : 0;
        }
        // Groups are split by device id, with null allowed as a key, so each reconcile pass
        // queries only that device's stored groups.
        Map<String, List<MediaEntity>> byDevice = new HashMap<>();
        for (MediaEntity entity : groups) {
            if (entity instanceof MediaItemGroup) {
                ((MediaItemGroup) entity).setGroupType(groupType);
                ((MediaItemGroup) entity).setGroupSubtype(groupSubtype);
            }
            List<MediaEntity> list = byDevice.get(entity.getDeviceID());
            if (list == null) {
                list = new ArrayList<>();
                byDevice.put(entity.getDeviceID(), list);
            }
            list.add(entity);
        }
        for (Map.Entry<String, List<MediaEntity>> e : byDevice.entrySet()) {
            // Items are passed as null, so the item pass returns at once and only groups are
            // matched.
            result |= reconcile(e.getKey(), null, e.getValue(), null, false, batch);
        }
        return result;
    }

    private int reconcile(String deviceId, Collection<? extends MediaEntity> items, Collection<? extends MediaEntity> groups,
                          Set<MediaProperty> properties, boolean removeMissing, NotificationBatch batch) throws AbortedException {
        // Without a caller batch, a private one is created here and ended in the finally block,
        // which posts its notification when the pass finishes.
        boolean ownBatch = batch == null;
        if (ownBatch) {
            batch = createBatch();
        }
        // A caller's batch is begun only if it has nothing gathered yet, so several passes can
        // share one notification.
        if (!batch.hasNotification()) {
            batch.begin();
        }
        activeTasks.incrementAndGet();
        int result = 0;
        try {
            List<MediaObject> added = new ArrayList<>();
            List<MediaObject> changed = new ArrayList<>();
            List<MediaObject> removed = new ArrayList<>();
            Map<String, MediaEntity> savedItems = new HashMap<>();
            Map<String, MediaEntity> savedGroups = new HashMap<>();
            // Both passes and the linking hold the lock together, so no query or save sees a
            // half-reconciled device.
            synchronized (this) {
                reconcileType(deviceId, 0, items, properties, removeMissing, batch, savedItems, added, changed, removed);
                reconcileType(deviceId, 1, groups, properties, removeMissing, batch, savedGroups, added, changed, removed);
                // Runs after both passes so that the group map holds ids assigned in this same
                // call.
                linkItemsToGroups(savedItems, savedGroups);
            }
            if (!added.isEmpty() || !changed.isEmpty() || !removed.isEmpty()) {
                result |= RECONCILE_CHANGED;
            }
            MediaLibraryNotification.notifyAll(added, removed, changed, null, batch);
            // COMPLETE is set only when no exception escaped; an abort surfaces as
            // AbortedException with no result.
            result |= RECONCILE_COMPLETE;
        } finally {
            activeTasks.decrementAndGet();
            if (ownBatch) {
                batch.end();
            }
        }
        return result;
    }

    private void reconcileType(String deviceId, int queryType, Collection<? extends MediaEntity> reported, Set<MediaProperty> properties,
                               boolean removeMissing, NotificationBatch batch, Map<String, MediaEntity> saved,
                               List<MediaObject> added, List<MediaObject> changed, List<MediaObject> removed) throws AbortedException {
        // A type that was not reported is left alone unless missing entities must go; with
        // removeMissing and a null list, every stored entity of that type for the device is
        // deleted.
        if (reported == null && !removeMissing) {
            return;
        }
        MediaPropertyQuery query = new MediaPropertyQuery(queryType);
        query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.PROPERTY_DEVICE_ID, 0));
        // Stored entities keyed by persistent id; whatever is still here after matching was not
        // reported.
        Map<String, MediaEntity> existing = new HashMap<>();
        for (MediaObject object : this.<MediaObject>queryEntitiesQuietly(query)) {
            if (object instanceof MediaEntity) {
                existing.put(((MediaEntity) object).getPersistentID(), (MediaEntity) object);
            }
        }
        if (reported != null) {
            for (MediaEntity entity : reported) {
                batch.checkAborted();
                if (entity.getDeviceID() == null) {
                    // Entities without a device id take the id being reconciled.
                    entity.setDeviceID(deviceId);
                }
                // Removing the match marks it as reported. A persistent id reported twice finds
                // nothing the second time and is inserted as a new row.
                MediaEntity known = existing.remove(entity.getPersistentID());
                if (known == null) {
                    // The object id is reset to 0 so that write inserts a new row even if the
                    // object carried an id.
                    entity.setObjectID(0);
                    write(entity);
                    added.add(entity);
                    saved.put(entity.getPersistentID(), entity);
                } else {
                    for (MediaProperty property : entity.getValues()) {
                        // A null or empty property set means every value the reported entity
                        // carries is copied.
                        if (properties == null || properties.isEmpty() || properties.contains(property)) {
                            known.setValueForProperty(entity.getValueForProperty(property), property);
                        }
                    }
                    // The reported object takes the stored row's id, so the caller's object points
                    // at the row that was kept.
                    entity.setObjectID(known.getObjectID());
                    // Written only when it is dirty after the copy; otherwise it is neither saved
                    // nor announced as changed, but it still goes into the map for linking.
                    if (known.isDirty()) {
                        write(known);
                        changed.add(known);
                    }
                    saved.put(known.getPersistentID(), known);
                }
            }
        }
        if (removeMissing) {
            for (MediaEntity gone : existing.values()) {
                batch.checkAborted();
                if (database.deleteEntity(gone) > 0) {
                    removed.add(gone);
                }
            }
            // Every leftover is evicted from the cache, including any whose delete removed no row.
            database.removeEntitiesFromCache(new ArrayList<MediaObject>(existing.values()));
        }
    }

    /**
     * Each item names the groups it belongs to by their persistent ids.
     */
    private void linkItemsToGroups(Map<String, MediaEntity> items, Map<String, MediaEntity> groups) {
        Map<Long, Integer> nextIndex = new HashMap<>();
        for (MediaEntity entity : items.values()) {
            if (!(entity instanceof MediaItem)) {
                continue;
            }
            MediaItem item = (MediaItem) entity;
            // Each persistent id the item names is looked up among the groups saved in this pass;
            // unknown groups and groups without an id are skipped.
            for (String groupPid : item.getGroupPersonIds()) {
                MediaEntity group = groups.get(groupPid);
                if (group == null || group.getObjectID() == 0) {
                    continue;
                }
                long groupId = group.getObjectID();
                Integer index = nextIndex.get(groupId);
                // Positions count from 0 per group, in the order items come out of the map; for
                // example, two items naming group id 7 get positions 0 and 1.
                index = index == null ? 0 : index;
                // The old entry is deleted before inserting, so re-linking an item does not leave
                // two entries.
                database.deleteMediaGroupEntry(groupId, item.getObjectID());
                database.insertMediaGroupEntry(groupId, item.getObjectID(), index);
                nextIndex.put(groupId, index + 1);
            }
        }
    }

    /**
     * Writes one entity: a new row for a new one, an update for a stored one. A group made in
     * memory also gets its entries.
     */
    private void write(MediaObject entity) {
        // Prepared before the id check, so the prepared values are what gets inserted or updated.
        entity.prepareForSave();
        if (entity.getObjectID() == 0) {
            long id = database.insertEntity(entity, false);
            entity.setObjectID(id);
            // The object is cached only when a new row is inserted.
            database.cacheEntity(entity);
        } else {
            database.updateEntity(entity);
        }
        if (entity instanceof MediaItemGroup) {
            MediaItemGroup group = (MediaItemGroup) entity;
            List<MediaItem> items = group.getItems();
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                // New items are written first so that they have an id for the entry.
                if (item.getObjectID() == 0) {
                    write(item);
                }
                database.deleteMediaGroupEntry(group.getObjectID(), item.getObjectID());
                // The entry position is the item's index in the group's list.
                database.insertMediaGroupEntry(group.getObjectID(), item.getObjectID(), i);
            }
        }
        // Cleared last, so a failure in any step above leaves the entity dirty.
        entity.setDirty(false);
    }

    private void submit(final Runnable task) {
        // Counted before queueing, so getActiveTaskCount includes waiting tasks; the count drops
        // in finally even when the task throws.
        activeTasks.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    activeTasks.decrementAndGet();
                }
            }
        });
    }
}
