/*
 * Imports items from a media cursor into the local item handler, skipping items the source table
 * already holds. The cursor becomes a stream of ImportedItem values, built from content URIs on
 * Android Q and later or from file paths before it. The stream stops at the first item the
 * SizeLimiter refuses. Items are processed in pages of 200, each page is compared against every
 * table row through ImportedItem equality, and only new items go to the handler. importItems
 * blocks until every page is done and returns true if any page reported a success.
 */
package com.gallavio.android.source.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.Record;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.ObjectUtils;
import com.gallavio.util.rx.RxCursor;
import com.gallavio.util.AppLogger;

import app.plugins.SyncSource;
import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProviderItemImporter {

    private final SyncSource source;
    private final LocalItemHandler itemHandler;

    public ProviderItemImporter(SyncSource source, LocalItemHandler itemHandler) {
        this.source = source;
        this.itemHandler = itemHandler;
    }

    public boolean importItems(Uri uri, Cursor cursor, SizeLimiter sizeLimiter) {
        // takeWhile ends the whole stream at the first refused item rather than skipping it, so
        // later smaller items are never offered.
        return this.createItemStream(uri, cursor)
                .takeWhile(item -> isAccepted(sizeLimiter, item))
                .buffer(200)
                .serialize()
                .flatMapSingle(this::processPage)
                .reduce(false, ProviderItemImporter::or)
                .blockingGet();
    }

    /**
     * Folds the page results starting from false. An empty cursor gives false, and pages giving
     * false, true, false give true.
     */
    private static Boolean or(Boolean left, Boolean right) throws Throwable {
        return left || right;
    }

    private Single<Boolean> processPage(List<ImportedItem> items) throws Exception {

        AppLogger.debugWith("ProviderOperationsHandler", () -> pageSizeMessage(items));

        // Only the items that are not yet in the table are imported
        // The table rows stay in a list: the item hash is constant, so a set of all rows would be
        // quadratic to build.
        final Set<ImportedItem> itemsDiff = new HashSet<>(items);
        // The table is read again for every page. The empty list given as the default means
        // nothing is removed, so the whole page counts as new when that default is used.
        itemsDiff.removeAll(ObjectUtils.getOrDefault(this::queryDbItems, new ArrayList<ImportedItem>()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Cursor items on this branch carry only a URI, so emitUri drops any item whose URI
            // could not be built.
            return Observable.fromIterable(itemsDiff)
                    .flatMap((ImportedItem it) -> emitUri(it))
                    .toList()
                    .flatMap(this::processDeletes)
                    .map(ProviderItemImporter::anyDeleteOperation);
        }
        // Only the path is used here. Items without one are dropped, and each remaining path
        // becomes a File.
        return Observable.fromIterable(itemsDiff)
                .flatMap((ImportedItem item) -> emitPath(item))
                .map(File::new)
                .toList()
                .flatMap(this::processUpdates)
                .map(ProviderItemImporter::anyUpdateOperation);
    }

    private List<ImportedItem> queryDbItems() throws Exception {
        return collectItems(source.getTable());
    }

    private static ObservableSource<Uri> emitUri(ImportedItem it) throws Throwable {
        if (it.uri != null) {
            return Observable.just(it.uri);
        }
        return Observable.empty();
    }

    private SingleSource<List<LocalItemHandler.ImportResult>> processDeletes(List<Uri> uris) throws Throwable {
        return itemHandler.importUris(uris, LocalItemHandler.OperationType.LowPriority, LocalItemHandler.getDefaultTransformer());
    }

    private static Boolean anyDeleteOperation(List<LocalItemHandler.ImportResult> results) throws Throwable {
        // One Success among the results is enough for true, and an empty list gives false.
        for (LocalItemHandler.ImportResult result: results) {
            if (result instanceof LocalItemHandler.ImportResult.Success) {
                return true;
            }
        }
        return false;
    }

    private static ObservableSource<String> emitPath(ImportedItem it) throws Throwable {
        if (it.path != null) {
            return Observable.just(it.path);
        }
        return Observable.empty();
    }

    private SingleSource<List<LocalItemHandler.ImportResult>> processUpdates(List<File> files) throws Throwable {
        return itemHandler.importFiles(files, LocalItemHandler.OperationType.LowPriority, LocalItemHandler.getDefaultTransformer());
    }

    private static Boolean anyUpdateOperation(List<LocalItemHandler.ImportResult> results) throws Throwable {
        for (LocalItemHandler.ImportResult result: results) {
            if (result instanceof LocalItemHandler.ImportResult.Success) {
                return true;
            }
        }
        return false;
    }

    private Observable<ImportedItem> createItemStream(Uri dirUri, Cursor cursor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return mediaItems(dirUri, cursor);
        }
        return fileItems(cursor);
    }

    private static ImportedItem fileItem(Cursor cursor, Cursor row) {
        // Column 1 is read as the file path. The size comes from File.length, which is 0 for a
        // missing file.
        String path = cursor.getString(1);
        final File file = new File(path);
        return new ImportedItem(
                null,
                null,
                path,
                file.getName(),
                file.length());
    }

    private ImportedItem mediaItem(Uri dirUri, Cursor cursor, Cursor row) {
        // A failed read falls back to a null URI, an empty display name and a size of 0.
        Uri itemUri = safeItemUri(dirUri, cursor);
        String displayName = safeDisplayName(cursor);
        long size = safeSize(cursor);
        return new ImportedItem(
                null,
                itemUri,
                null,
                displayName,
                size
        );
    }

    private String safeDisplayName(Cursor cursor) {
        return ObjectUtils.getOrDefault(() -> getDisplayName(cursor), "");
    }

    private long safeSize(Cursor cursor) {
        return ObjectUtils.getOrDefault(() -> getSize(cursor), 0L);
    }

    private Uri safeItemUri(Uri dirUri, Cursor cursor) {
        return ObjectUtils.getOrDefault(() -> buildItemUri(cursor, dirUri), null);
    }

    private static String getDisplayName(Cursor cursor) throws Exception {
        return cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
    }

    private static Long getSize(Cursor cursor) throws Exception {
        return cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
    }

    private static Uri buildItemUri(Cursor cursor, Uri dirUri) throws Exception {
        // Appends the row's _ID to the directory URI, e.g. an id of 42 gives the directory URI
        // followed by "/42".
        return ContentUris.withAppendedId(dirUri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
    }

    private Observable<ImportedItem> mediaItems(Uri dirUri, Cursor cursor) {
        return RxCursor.fromMapped(cursor, row -> mediaItem(dirUri, cursor, row));
    }

    private static boolean isAccepted(SizeLimiter sizeLimiter, ImportedItem item) throws Throwable {
        // Each accepted item consumes its size from the limiter, so an item whose size read fell
        // back to 0 still passes through it.
        return sizeLimiter.tryConsume(item.size);
    }

    private Observable<ImportedItem> fileItems(Cursor cursor) {
        return RxCursor.fromMapped(cursor, row -> fileItem(cursor, row));
    }

    private List<ImportedItem> collectItems(Table table) throws Exception {
        // Reads every table row into a list before the page is diffed.
        return RxCursor.from(table.queryAll())
                .map(ProviderItemImporter::toImportedItem)
                .collectInto(new ArrayList<ImportedItem>(), ArrayList::add)
                .blockingGet();
    }

    private static ImportedItem toImportedItem(Record i) throws Throwable {
        final long size = MediaMetadataUtils.getSize(i);
        final String displayName = MediaMetadataUtils.getItemName(i);
        final String itemPath = MediaMetadataUtils.getItemPath(i);
        final Uri mediaUri = ObjectUtils.getOrDefault(() -> getMediaUri(i), null);
        // Stored rows carry the row id, URI, path, name and size, so equality against a cursor
        // item can use whichever of these both sides have.
        return new ImportedItem((Long) i.getId(), mediaUri, itemPath, displayName, size);
    }

    private static Uri getMediaUri(Record i) throws Exception {
        String uriStr = MediaMetadataUtils.getItemUri(i);
        return Uri.parse(uriStr);
    }

    private static String pageSizeMessage(List<ImportedItem> it) {
        return "Importing item page of size: " + it.size();
    }

    /**
     * Equality ignores itemId, so a cursor item, whose id is null, can still match a stored row.
     */
    private static class ImportedItem {
        Uri uri;
        Long itemId;
        String path;
        String displayName;
        long size;

        public ImportedItem(Long itemId, Uri uri, String path, String displayName, long size) {
            this.uri = uri;
            this.itemId = itemId;
            this.path = path;
            this.displayName = displayName;
            this.size = size;
        }

        /**
         * Two items are equal by URI when both have one, otherwise by path when both have one,
         * otherwise by size and display name. The hash is constant, since the fields that decide
         * equality depend on the pair.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImportedItem that = (ImportedItem) o;
            // A cursor item with a URI equals a stored row with the same URI even if their names
            // differ. A pre-Q item has no URI, so it is matched by path when the row has one, and
            // otherwise by size and display name.
            if (that.uri != null && uri != null) {
                return Objects.equals(that.uri, uri);
            }
            if (that.path != null && path != null) {
                return Objects.equals(that.path, path);
            }
            return ((this.size == that.size) && Objects.equals(this.displayName, that.displayName));
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }
}
