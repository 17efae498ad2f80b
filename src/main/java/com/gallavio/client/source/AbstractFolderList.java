/*
 * Collects the folders offered by the provider groups that a subclass supplies, and caches them as
 * a list sorted by name with duplicates and excluded ids dropped. observeFolders runs refresh on
 * the computation scheduler. Refresh re-reads the groups through getGroups into cachedGroups, then
 * buildFolderList flattens them into cachedFolders, and the Maybe then emits that cache.
 * getFolders reads the same cache synchronously and returns a new empty list until a build has
 * completed.
 */
package com.gallavio.client.source;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import app.watchfolder.WatchFolderBucket;
import app.watchfolder.WatchFolderBucketProvider;

import java.util.Optional;

/**
 * Builds the list of folders offered by the groups returned from
 * {@link #getGroups()}, without duplicates or excluded ids, sorted by name.
 */
public abstract class AbstractFolderList {

    private Optional<List<WatchFolderBucket>> cachedFolders = Optional.empty();
    private Optional<Vector<WatchFolderBucketProvider>> cachedGroups = Optional.empty();
    private final WatchFolderHandler settings;

    public AbstractFolderList(WatchFolderHandler settings) {
        this.settings = settings;
    }

    private void rebuildGroupCache() {
        // A null from getGroups leaves cachedGroups empty, so the following buildFolderList
        // returns at once and the earlier folder cache stays as it was.
        cachedGroups = Optional.ofNullable(getGroups());
    }

    private void refresh() throws Throwable {
        rebuildGroupCache();
        buildFolderList();
    }

    private static List identity(List list) {
        return list;
    }

    private List loadFromCache() throws Exception {
        // Returns null when no list has been built, which makes Maybe.fromCallable in
        // observeFolders complete without emitting a value.
        return cachedFolders.map(list -> identity(list)).orElse(null);
    }

    private static int compareByName(WatchFolderBucket lhs, WatchFolderBucket rhs) {
        // Both names are lowercased before comparing, so "b" and "A" sort as A, b; a bucket with a
        // null name throws NullPointerException here.
        return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
    }

    public List<WatchFolderBucket> getFolders() {
        if (cachedFolders.isPresent()) {
            return cachedFolders.get();
        }
        return new ArrayList<WatchFolderBucket>();
    }

    /**
     * Runs refresh and then emits the cached list, on the scheduler returned by Schedulers.computation().
     */
    public io.reactivex.rxjava3.core.Maybe<List<WatchFolderBucket>> observeFolders() {
        AbstractFolderList self = this;
        return Completable.fromAction(() -> self.refresh())
                .andThen(io.reactivex.rxjava3.core.Maybe.fromCallable(() -> (List<WatchFolderBucket>) self.loadFromCache()))
                .subscribeOn(Schedulers.computation());
    }

    void buildFolderList() {
        if (!cachedGroups.isPresent()) {
            return;
        }
        List<WatchFolderBucket> configuredFolders = new ArrayList<WatchFolderBucket>();
        // Buckets whose id appears in this list from the settings handler are left out of the
        // result.
        List<Integer> excludedIds = settings.getMediaStoreBucketIds();
        for (WatchFolderBucketProvider group: cachedGroups.get()) {
            for (WatchFolderBucket folder: group.getBuckets()) {
                // The duplicate test uses the bucket's equals and scans the list, so the first
                // occurrence across the groups is the one kept.
                if (!configuredFolders.contains(folder)) {
                    if (!excludedIds.contains(folder.getId())) {
                        configuredFolders.add(folder);
                    }
                }
            }
        }
        Collections.sort(configuredFolders, (lhs, rhs) -> compareByName(lhs, rhs));
        // Each build assigns a new list, so a list returned earlier by getFolders is not changed
        // by later refreshes.
        cachedFolders = Optional.of(configuredFolders);
    }

    protected abstract Vector<WatchFolderBucketProvider> getGroups();
}
