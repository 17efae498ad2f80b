/*
 * Supplies an AlveLin for display by trying a fresh stored one, then the remote loader, then any
 * stored one, then the local provider, and stores the chosen item through the repository on an IO
 * thread. The repository holds the stored item, its opened state, the last taken date and the
 * discard setting, and most methods here only delegate to it. retrieveUri writes the cached bitmap
 * of the stored item to a JPEG in the app cache directory, turns that file into a content Uri, and
 * only then marks the item opened.
 */
package alvelin.interactor

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.gallavio.alvelin.FeatureUsageObserver
import com.gallavio.alvelin.LocalAlveLinProvider
import com.gallavio.alvelin.AlveLin
import com.gallavio.alvelin.AlveLinLoader
import com.gallavio.alvelin.AlveLinRepository
import com.gallavio.alvelin.AlveLinLoader2
import com.gallavio.util.Storage
import com.gallavio.util.subscribeCompletable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.joda.time.DateTime

class AlveLinInteractor(
    private val repository: AlveLinRepository,
    private val context: Context,
    private val cache : AlveLinLoader,
    private val localGenerator : LocalAlveLinProvider,
    private val remoteGenerator : AlveLinLoader2 ) {

    /**
     * Any error along the chain ends the Maybe empty instead of failing, and the chosen item is
     * emitted only after passing through mergeAndStore.
     */
    fun getAlveLin() : Maybe<AlveLin> = loadAlveLin()
        .map { repository.mergeAndStore(it) }
        .subscribeOn(Schedulers.io())
        .onErrorComplete()

    fun clearStoredAlveLin() : Completable = repository.markAsOpened()

    fun getStoredAlveLin() : Maybe<AlveLin> = repository.observeStored()

    /**
     * Runs synchronously on the caller's thread and returns whatever mergeAndStore produces for
     * the copy, not the argument itself.
     */
    fun updateAlveLin(alveLin: AlveLin) : AlveLin = repository.mergeAndStore(alveLin.copy(
        displayed = true,
        origin = "omh"
    ))

    /**
     * Completes empty when nothing is stored or the cache has no bitmap for the stored item.
     */
    fun getCachedBitmap() : Maybe<Bitmap> = repository.observeStored()
        .flatMap { cache.getBitmap(it) }

    fun getLastUpdateTime() : DateTime? = repository.lastTakenDate()

    fun enableWifiOnly() : Single<Boolean> = repository.setDiscard(true)

    fun disableWifiOnly() : Single<Boolean> = repository.setDiscard(false)

    /**
     * Fails with NoSuchElementException when nothing is stored or the cache has no bitmap for it.
     * On success the stored picture is marked as opened.
     */
    fun retrieveUri(mediaUtils: Storage) : Single<Uri> = getStoredAlveLin()
        .flatMapSingle { saveImageFile(it) }
        .toSingle()
        .map { mediaUtils.getContentUri(it) }
        .doOnSuccess {
            // The clearing Completable is started without being awaited, so the Uri is emitted
            // whether or not marking as opened succeeds.
            clearStoredAlveLin()
                .subscribeCompletable()
            FeatureUsageObserver.getInstance().emitFeature(2)
        }

    /**
     * An empty bitmap lookup becomes a NoSuchElementException through toSingle.
     */
    fun saveImageFile(pic: AlveLin) : Single<File> = cache.getBitmap(pic)
        .flatMapSingle { bitmap -> createImageFile(pic, bitmap) }
        .toSingle()


    private fun fetchLocalAlveLin(): Maybe<AlveLin> = localGenerator.getPicOfTheDays()

    // A fresh stored picture first, then the remote one, then any stored one, then a locally generated one.
    private fun loadAlveLin() : Maybe<AlveLin> = getStoredAlveLin()
        .filter { !it.isStale() }
        .switchIfEmpty(fetchRemoteAlveLin())
        .switchIfEmpty(getStoredAlveLin())
        .switchIfEmpty(fetchLocalAlveLin())
        .subscribeOn(Schedulers.io())

    private fun fetchRemoteAlveLin() : Maybe<AlveLin> = remoteGenerator.loadAlveLin()

    private fun createImageFile(pic: AlveLin, bitmap: Bitmap): Single<File> =
        Single.fromCallable {
            // A null fileName falls back to a name built from computeImageUniqueHash, so the same
            // item always maps to the same file and a repeat call overwrites it.
            val file = File(
                context.cacheDir,
                pic.fileName ?: "img_" + pic.computeImageUniqueHash() + ".jpg"
            )
            val stream: OutputStream = FileOutputStream(file)
            // use closes the stream even if compress or flush throws; JPEG quality is 95 out of
            // 100.
            stream.use {
                bitmap
                    .compress(
                        Bitmap.CompressFormat.JPEG,
                        95,
                        it
                    )
                it.flush()
            }
            file
        }
}
