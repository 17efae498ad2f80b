package com.gallavio.puzzle

import app.mediametadata.MediaMetadataUtils
import app.plugins.SyncSource
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.ThumbnailsProvider
import com.gallavio.client.storage.Record
import com.gallavio.media.model.Item
import com.gallavio.util.fromSupplier
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import media.plugin.MediaTypePluginManager

class PuzzleSourceImpl(private val mediaSetProvider: PuzzleMediaSource) :
    PuzzleSource2 {
    /**
     * The getter fetches the source from the controller's task queue on every access. Nothing is
     * cached, so each use of storage.table makes a fresh lookup.
     */
    private val storage: SyncSource
        private get() = Controller.getInstance().taskQueue.getSource(2048)

    /**
     * Because this is a getter, each access builds a new Maybe. The local record is used directly
     * as the path source, with no preview lookup and no media set key.
     */
    private val fromLocal: Maybe<PuzzleSource>
        private get() = fromSupplier { queryRandomLocalPicture() }
            .subscribeOn(Schedulers.io())
            .map { record ->
                LocalPuzzleSource(
                    localPath = MediaMetadataUtils.getItemPath(record),
                    guid = MediaMetadataUtils.getGuid(record),
                    mediaSetProvider = mediaSetProvider,
                    tuple = record,
                    mediaSetKey = null,
                )
            }

    /**
     * retry(3) allows up to four subscriptions in total, and each one repeats the shared item
     * fetch and the preview lookup.
     */
    override fun getByMediaSetKey(key: String): Maybe<PuzzleSource> {
        return fromMediaSet(key)
            .retry(3)
    }

    override fun getByRemoteId(itemId: Long): Maybe<PuzzleSource> {
        return fromRemote(itemId)
            .retry(3)
    }

    /**
     * fromRemote() gets at most three attempts before the error reaches onErrorResumeNext. An
     * empty completion is not an error, so it skips the local fallback.
     */
    override fun get(): Maybe<PuzzleSource> {
        return fromRemote()
            .retry(2)
            .onErrorResumeNext { error ->
                // Fall back to a local picture; if none is found, report the original error
                fromLocal.switchIfEmpty(Maybe.error(error))
            }
    }

    /**
     * fetchSharedItem yields a Single, so converting it with toMaybe keeps a failure as an error
     * rather than an empty result. The key is passed on so that the source remembers its media
     * set.
     */
    private fun fromMediaSet(key: String): Maybe<PuzzleSource> {
        return mediaSetProvider
            .fetchSharedItem(key)
            .map(::newTupleFrom)
            .flatMap { getFromMetadata(it, key) }
            .toMaybe()
    }

    /**
     * Zips the preview path with the guid read from the same record. If the preview lookup fails,
     * the whole Single fails before any source is built.
     */
    private fun getFromMetadata(item: Record, key: String?): Single<PuzzleSource> {
        return Single.just(item)
            .subscribeOn(Schedulers.io())
            .flatMap { record ->
                Single.zip(
                    getRemoteThumbnail(record),
                    Single.just(MediaMetadataUtils.getGuid(record))
                ) { location, guid ->
                    LocalPuzzleSource(
                        localPath = location,
                        guid = guid,
                        mediaSetProvider = mediaSetProvider,
                        tuple = record,
                        mediaSetKey = key
                    )
                }
            }
    }

    private fun fromRemote(): Maybe<PuzzleSource> {
        return fromSupplier { queryRandomPicture() }
            .flatMapSingle { getFromMetadata(it, null) }
    }

    private fun fromRemote(itemId: Long): Maybe<PuzzleSource> {
        return fromSupplier {
            MediaMetadataUtils.findItemByKey(itemId, storage.table)
        }
            .flatMapSingle { getFromMetadata(it, null) }
    }

    /**
     * A new ThumbnailsProvider is made for each call. A null preview path is turned into
     * IOException so that the retries and the fallback see an error.
     */
    private fun getRemoteThumbnail(tuple: Record): Single<String> {
        return Single.just(
            ThumbnailsProvider(
                storage,
                Controller.getInstance()
            )
        )
            .subscribeOn(Schedulers.io())
            .map {
                it.getPreviewPath(tuple, storage.table)
                    ?: throw IOException()
            }
    }

    /**
     * Fills a fresh table record, keyed by the shared item's id (its preview is stored by key), from
     * the shared item through the plugin source for its media type.
     */
    private fun newTupleFrom(item: Item): Record {
        val mediaType = item.mediatype.getValue()
        val newTuple: Record = storage.table.newRecordWithId(item.guid)
        val source =
            MediaTypePluginManager.createSource(
                mediaType,
                null,
                Controller.getInstance().messageHelper
            )
        source.handleItem(newTuple, item)
        return newTuple
    }

    /**
     * Orders by RANDOM() with a limit of 1, so at most one picture row is read. use closes the
     * cursor after reading it, and a null cursor yields null.
     */
    private fun queryRandomPicture(): Record? {
        val cursor = storage.table.searchRecords(
            null, null, "media_type = ?", arrayOf("picture"),
            null, null, null, "RANDOM()", "1", false
        )
        return cursor?.use {
            it.nextElement()
        }
    }

    private fun queryRandomLocalPicture(): Record? {
        val cursor = storage.table.searchRecords(
            null, null, "media_type = ? AND item_path LIKE ?",
            arrayOf("picture", "file://%"), null, null, null, "RANDOM()", "1", false
        )
        return cursor?.use {
            it.nextElement()
        }
    }

}
