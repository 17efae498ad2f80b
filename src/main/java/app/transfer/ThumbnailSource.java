/*
 * Maps a transfer ItemInfo to a TransferItemInfo for display. Name, size and media type come from
 * the item's stored record, and the thumbnail path comes from a ThumbnailsProvider. map returns an
 * Observable that waits briefly for a thumbnail and otherwise emits the record fields without a
 * path. The EMPTY item maps to an empty stream.
 */
package app.transfer;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.storage.Record;
import com.gallavio.util.StringUtil;

import app.mediametadata.MediaMetadataUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import transfer.ItemMapper;
import transfer.TransferItemInfo;

public class ThumbnailSource implements ItemMapper<ItemInfo, TransferItemInfo> {

    private static com.gallavio.client.source.ThumbnailsProvider newThumbnailsProvider(ItemInfo item) {
        return new com.gallavio.client.source.ThumbnailsProvider(item.refreshablePlugin, Controller.getInstance());
    }

    private static String readName(Record cursor) {
        // A null cursor gives null here, and readSize and readMediaType guard the same way, so a
        // missing record yields a TransferItemInfo whose record fields are all null.
        return cursor != null ? cursor.getString(cursor.getColumnIndex("name")) : null;
    }

    private static Long readSize(Record cursor) {
        return cursor != null ? cursor.getLong(cursor.getColumnIndex("size")) : null;
    }

    private static Record openCursor(ItemInfo item) {
        // Looks the record up by item id in the table of the item's plugin.
        return MediaMetadataUtils.findItemByKey(item.itemId, item.refreshablePlugin.getTable());
    }

    private static String readMediaType(Record cursor) {
        return cursor != null ? cursor.getString(cursor.getColumnIndex("media_type")) : null;
    }

    private static boolean isValidPath(com.gallavio.client.source.ThumbnailsProvider.ThumbnailInfo it) throws Throwable {
        return StringUtil.isNotBlank(it.thumbnailPath);
    }

    private static String pathOf(com.gallavio.client.source.ThumbnailsProvider.ThumbnailInfo it) throws Throwable {
        return it.thumbnailPath;
    }

    private static TransferItemInfo buildItem(Record cursor, String path) throws Throwable {
        return new TransferItemInfo(
                readName(cursor),
                readSize(cursor),
                readMediaType(cursor),
                path);
    }

    /**
     * Timeout for each item after the first: it reuses the same 300 ms timer and ignores the
     * emitted item.
     */
    private static ObservableSource<Long> toFallback(
            Observable<Long> timeoutPeriod, TransferItemInfo fallbackItem) throws Throwable {
        return timeoutPeriod;
    }

    @NotNull
    @Override
    public Observable<TransferItemInfo> map(@NotNull ItemInfo item) {
        if (ItemInfo.EMPTY.equals(item)) {
            return Observable.empty();
        }

        Record cursor = openCursor(item);
        // Emits at most one item, the first non-blank thumbnail path together with the record
        // fields, and completes empty if none comes.
        Observable<TransferItemInfo> provider = newThumbnailsProvider(item)
                .observeThumbnails(cursor, item.refreshablePlugin)
                .filter(it -> isValidPath(it))
                .map(it -> pathOf(it))
                .firstElement()
                .map(it -> buildItem(cursor, it))
                .toObservable();

        // If no thumbnail arrives within 300 ms, emit the item without a thumbnail first
        // and then the one with the thumbnail once it is available.
        Observable<Long> timeoutPeriod = Observable.timer(300, TimeUnit.MILLISECONDS);
        // Record fields with a null path. It is used as the prefix after a timeout and on its own
        // when provider completes empty.
        Observable<TransferItemInfo> fallbackItem = Observable.just(new TransferItemInfo(
                        readName(cursor),
                        readSize(cursor),
                        readMediaType(cursor), null
                )
        );
        // If nothing arrives before the timer fires, timeout switches to
        // provider.startWith(fallbackItem), which resubscribes provider and starts a new thumbnail
        // lookup. switchIfEmpty covers provider completing without a valid path. Example: a
        // thumbnail at 100 ms gives one item with a path. At 500 ms the pathless item comes first,
        // then the result of the new lookup, if that lookup finds a path.
        return provider
                .timeout(timeoutPeriod, (TransferItemInfo in) -> toFallback(timeoutPeriod, in), provider.startWith(fallbackItem))
                .switchIfEmpty(fallbackItem);
    }
}
