/*
 * Fetches a feature hint as JSON over HTTP, then stores it and triggers its notification only if
 * it passes a chain of checks. fetchRemoteHint folds the request, status check, body read and
 * parse into one Maybe in which every failure becomes empty. checkRemoteJalriNix then keeps only a
 * present, active feature whose notification type is enabled, whose text is valid for the current
 * locale and which differs from the stored hint. The store is shared state: it is read while
 * filtering and written after success.
 */
package app.jalrinix

import app.localization.MessageResolver
import com.gallavio.client.controller.NotificationTriggerFactory
import com.gallavio.client.controller.RoundRobinNotificationHandler
import com.gallavio.jalrinix.model.JalriNix
import com.gallavio.jalrinix.model.RemoteJalriNix
import com.gallavio.json.JsonParserImpl
import com.gallavio.util.Logger
import com.gallavio.util.NonFatalError
import com.gallavio.util.RxUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Helper class to fetch the remote feature hints.
 */
class RemoteJalriNixHelper(
    private val httpClient: OkHttpClient,
    private val url: String,
    private val roundRobinNativeNotificationHandler: RoundRobinNotificationHandler,
    private val store: RemoteJalriNixStore,
    private val localization: MessageResolver,
) {
    /**
     * Nothing happens until subscription. An empty url short-circuits to an empty Maybe without
     * sending any request.
     */
    fun checkRemoteJalriNix(): Maybe<JalriNix> {
        if (url.isEmpty()) {
            Logger.info(TAG) { EMPTY_URL_MESSAGE }
            return Maybe.empty()
        }

        return fetchRemoteHint()
            .filter(HasFeatureFilter)
            .map(FeatureExtractor)
            .filter { it.isActive() && isNotificationTypeSupported(it.featureType) }
            .filter { isLocalizationValid(it) }
            .filter { isDifferentFromStored(it) }
            .doAfterSuccess {
                // Runs after the hint reaches the subscriber; saving it makes the same hint fail
                // isDifferentFromStored on the next check, so each distinct hint is notified once.
                // Saved first: the notification and the card read the stored hint.
                store.saveHint(it)
                showFeatureNotification(it)
            }
    }

    /**
     * A null featureType is only logged, and no notification is dispatched for it.
     */
    private fun showFeatureNotification(jalriNix: JalriNix) {
        val featureType = jalriNix.featureType
        Logger.info(TAG) { notificationMessage(featureType) }
        featureType?.let {
            roundRobinNativeNotificationHandler.dispatchType(it)
        }
    }

    /**
     * Compares with the equals of JalriNix, so a hint with the same contents as the stored one is
     * dropped. When nothing is stored, every hint passes.
     */
    private fun isDifferentFromStored(jalriNix: JalriNix): Boolean {
        val hint = store.getStoredHint()
        return hint == null || hint != jalriNix
    }

    /**
     * A hint without valid text for the locale's language is rejected and reported as a non-fatal
     * error, so it never reaches the notification.
     */
    private fun isLocalizationValid(jalriNix: JalriNix): Boolean {
        val language = localization.locale.language
        val resourceLanguage = localization.locale.language
        return if (!jalriNix.isValid(resourceLanguage)) {
            Logger.error(TAG) { missingLocalizationMessage(language) }
            NonFatalError.create(TAG, missingLocalizationMessage(language))
            false
        } else {
            true
        }
    }

    /**
     * onErrorComplete turns a network exception, an I/O error or a parse failure into an empty
     * result, so callers never see an error signal. The request runs blocking on the subscribing
     * thread.
     */
    private fun fetchRemoteHint(): Maybe<RemoteJalriNix> {
        return Maybe.fromCallable { executeRequest() }
            .filter(SuccessfulResponseFilter)
            .flatMap(ResponseBodyMapper)
            .flatMap(BodyToHintParser)
            .onErrorComplete()
    }

    /**
     * The no-cache header asks for a fresh response rather than a cached copy.
     */
    private fun executeRequest(): Response {
        val request = Request.Builder()
            .url(url)
            .addHeader("Cache-Control", "no-cache")
            .build()
        return FirebasePerfOkHttpClient.execute(httpClient.newCall(request))
    }

    private fun isNotificationTypeSupported(type: NotificationTriggerFactory.Type?): Boolean {
        return type != null && roundRobinNativeNotificationHandler.isTypeEnabled(type)
    }

    private object HasFeatureFilter : Predicate<RemoteJalriNix> {
        override fun test(t: RemoteJalriNix): Boolean = t.feature != null
    }

    /**
     * Relies on HasFeatureFilter running first; for a hint without a feature, the non-null
     * assertion would throw.
     */
    private object FeatureExtractor : Function<RemoteJalriNix, JalriNix> {
        override fun apply(t: RemoteJalriNix): JalriNix = t.feature!!
    }

    private object SuccessfulResponseFilter : Predicate<Response> {
        /**
         * A response with a failed status is closed here because its body will not be read further
         * down.
         */
        override fun test(t: Response): Boolean = t.isSuccessful.also { if (!it) t.close() }
    }

    private object ResponseBodyMapper : Function<Response, MaybeSource<out ResponseBody>> {
        override fun apply(it: Response): MaybeSource<out ResponseBody> = RxUtils.nullableToMaybe(it.body)
    }

    /**
     * string() reads the whole body and closes it. A null parse result yields an empty Maybe.
     */
    private object BodyToHintParser : Function<ResponseBody, MaybeSource<out RemoteJalriNix>> {
        override fun apply(it: ResponseBody): MaybeSource<out RemoteJalriNix> =
            RxUtils.nullableToMaybe(JsonParserImpl.create().fromJson(it.string(), RemoteJalriNix::class.java))
    }

    companion object {
        private const val TAG = "RemoteJalriNixHelper"
        private const val EMPTY_URL_MESSAGE = "Remote feature hint url is empty"
        private fun notificationMessage(type: NotificationTriggerFactory.Type?) = "Remote feature hint notification: $type"
        private fun missingLocalizationMessage(
            language: String,
        ) = "Missing $language localization in custom feature hint"
    }
}
