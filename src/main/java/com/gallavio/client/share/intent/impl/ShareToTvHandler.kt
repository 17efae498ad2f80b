/*
 * Fetches a share link, takes its last path segment as a code, and shows that code on the Share to
 * TV screen, reporting progress and failures as messages. The link comes from a UrlSupplier, which
 * the Factory methods build either for a whole label or for a list of item ids. showShareScreen
 * starts the work and shows the sent message as soon as it is subscribed. The code or the error
 * arrives on the main thread.
 */
package com.gallavio.client.share.intent.impl

import android.net.Uri
import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.media.MediaApi
import app.media.link.LabelLinkProvider
import app.media.link.MediaSetUrlFetcher
import app.media.link.UrlSupplier
import app.plugins.SyncSource
import com.gallavio.client.share.common.NoNetworkException
import com.gallavio.client.source.Label
import com.gallavio.util.AppLogger
import options.LabelOptions
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class ShareToTvHandler(
    private val displayManager: ScreenNavigator,
    private val localization: MessageResolver,
    private val shareToTvScreenI: LabelOptions,
    private val linkProvider: UrlSupplier,
) {

    /**
     * The caller holds the returned Disposable and disposes it to cancel the fetch. If the fetch
     * or the code extraction fails, the failure goes to onError instead of being thrown to the
     * caller.
     */
    fun showShareScreen(): Disposable {
        return linkProvider
                .fetch()
                .map { link -> link.extractCode() }
                .observeOn(Schedulers.computation())
                .doOnSubscribe { showSentToast() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { code -> openShareScreen(code) },
                    this::onError
                )
    }

    /**
     * For a link whose path is /s/abc42, this yields abc42; an empty path makes last() throw, and
     * that exception reaches onError.
     */
    private fun String.extractCode() = Uri.parse(this).pathSegments.last()

    private fun onError(throwable: Throwable) {
        AppLogger.errorWithCause(TAG, { "Error generating link for Share to Tv" }, throwable)
        // A missing network gets its own message, and every other failure shows the generic
        // share-failed text.
        if (throwable is NoNetworkException) {
            displayManager.showMessage(localization.getString("no_connection_toast"))
        } else {
            displayManager.showMessage(
                localization.getString(
                    "native_share_sent_to_message_content_failed"
                )
            )
        }
    }

    private fun openShareScreen(code: String) {
        AppLogger.debugWith(TAG) { "Opening Share to TV screen with code: $code" }
        shareToTvScreenI.showCode(code)
    }

    private fun showSentToast() =
        displayManager.showMessage(localization.getString("native_share_sent_to_message_content"))

    companion object Factory {
        private const val TAG = "ShareToTv"

        @JvmStatic
        fun createForLabel(
            displayManager: ScreenNavigator,
            localization: MessageResolver,
            shareToTvScreenI: LabelOptions,
            label: Label,
            mediaClient: MediaApi,
        ) = ShareToTvHandler(
            displayManager,
            localization,
            shareToTvScreenI,
            LabelLinkProvider.create(label, mediaClient)
        )

        @JvmStatic
        fun createForItems(
            displayManager: ScreenNavigator,
            localization: MessageResolver,
            shareToTvScreenI: LabelOptions,
            itemsIds: List<Long>,
            refreshablePlugin: SyncSource,
            description: String?,
        ) = ShareToTvHandler(
            displayManager,
            localization,
            shareToTvScreenI,
            MediaSetUrlFetcher.create(itemsIds, refreshablePlugin, description)
        )
    }
}
