/*
 * Picks a random local picture from the app's metadata table and turns its MediaStore row into a
 * ContentProviderImage. loadImageTuples polls the table until it finds pictures with a local path,
 * getLocalContent picks one at random, and queryImageRecord looks it up in MediaStore. An empty
 * result at any step ends as an empty Maybe.
 */
package com.gallavio.alvelin

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.gallavio.android.UriResolver
import com.gallavio.client.controller.Controller
import com.gallavio.client.storage.Record
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import app.mediametadata.MediaMetadataUtils
import java.util.concurrent.TimeUnit

class MediaStoreImageProvider(
        private val contentResolverHelper: UriResolver
) : LocalContentSource {

    override fun getLocalContent(): Maybe<AlveLinLoader.ContentProviderImage> = loadImageTuples()
            .map { it.random() }
            .flatMap {
                // A null from queryImageRecord makes fromCallable complete empty rather than emit
                // a value.
                Maybe.fromCallable { queryImageRecord(it) }
            }

    private fun queryImageRecord(record: Record): AlveLinLoader.ContentProviderImage? {

        val cursor = queryImageCursor(record) ?: return null

        cursor.use {
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID))
                // DATE_ADDED holds seconds, so multiplying by 1000 gives epoch milliseconds; for
                // example, 5 becomes 5000.
                val modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)) * 1000
                val pathName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME))
                return AlveLinLoader.ContentProviderImage(id, name = pathName, dateTaken = modified)
            }
        }
        return null
    }

    private fun queryImageCursor(record: Record): Cursor? {
        val projection = arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DISPLAY_NAME
        )

        // From Android Q on, the row is looked up by the item's URI; earlier versions match the
        // file path against the DATA column of external images.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = Uri.parse(MediaMetadataUtils.getItemUri(record))
            contentResolverHelper.query2(uri, projection)
        } else {
            val path = MediaMetadataUtils.getItemPath(record)
            contentResolverHelper.getResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.ImageColumns.DATA + "=? ",
                    arrayOf(path),
                    null)
        }
    }

    // Re-runs the query up to retryNum times, waiting a bit longer each time, until some images are found
    private fun loadImageTuples(): Maybe<List<Record>> {
        val retryNum = 4
        // After each pass completes, the zip emits 1 to 4 and the timer waits that many seconds.
        // That allows at most five queries, with about ten seconds of waiting in total. Once the
        // range runs out, the result completes empty.
        return Single.fromCallable { filterImageTuples() }
                .repeatWhen { completions ->
                    completions
                            .zipWith(Flowable.range(1, retryNum)) { _, numberOfRetries -> numberOfRetries }
                            .flatMap { Flowable.timer(it.toLong(), TimeUnit.SECONDS) }
                }
                .filter { it.isNotEmpty() }
                .firstElement()
    }

    private fun filterImageTuples(): List<Record> = findPictureItems().filter { MediaMetadataUtils.hasLocalPath(it) }

    private fun findPictureItems(): List<Record> {
        return MediaMetadataUtils.findItemsByColumn(
                "media_type", "picture", Controller.getInstance().taskQueue.getPlugin(2048).metadataTable)
    }
}
