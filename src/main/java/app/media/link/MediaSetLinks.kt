package app.media.link

import app.dialog.FeatureFlags
import app.dialog.PlatformLocator
import app.media.MediaApi
import app.network.ProviderFactory
import com.gallavio.client.share.common.NoNetworkException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Gets share links for item guids using [MediaApi.saveMediaSet] call.
 *
 * @property[mediaClient] media API realization.
 * @property[networkStatus] flags to determine, if we can to access to network.
 * @property[guids] guids of items, for which the url will be returned.
 */
class MediaSetLinks(
    private val guids: List<String>,
    private val mediaClient: MediaApi,
    private val networkStatus: FeatureFlags
) : UrlSupplier {

    override fun fetch(): Single<String> =
        Single.just(guids)
            .subscribeOn(Schedulers.io())
            .flatMap { saveMediaSet(it) }

    /**
     * Runs inside flatMap, so exceptions thrown here reach subscribers as onError instead of
     * escaping fetch. The cloud check happens at subscription time, on an io thread.
     */
    private fun saveMediaSet(itemsGuids: List<String>): Single<String> {
        if (!networkStatus.isCloudEnabled) {
            throw NoNetworkException()
        }

        // Every guid must parse as a Long; one non-numeric guid fails the whole Single with
        // NumberFormatException.
        val mediaIds = itemsGuids.map { it.toLong() }
        return mediaClient.createMediaSet(mediaIds, null, null, null, null)
            .map { it.url }
    }

    companion object Factory {

        /**
         * Creates [MediaSetLinks] object with given [guids].
         * */
        @JvmStatic
        fun create(guids: List<String>): MediaSetLinks {
            val networkStatus = PlatformLocator.getFeatures()
            val mediaClient = ProviderFactory.getMediaProvider()
            return MediaSetLinks(
                    guids,
                    mediaClient,
                    networkStatus
            )
        }
    }
}
