/*
 * Shows a highlight notification for one label once a completed refresh has put that label in the
 * local store. start records the target label and counter and registers this singleton for
 * RefreshMessage. receiveMessage reacts only to a completed refresh, which calls processRefresh.
 * processRefresh unregisters once the label exists locally, fetches the label remotely, and checks
 * that the id matches. loadCover then fetches the cover bitmap and posts the notification. The
 * labelId and labelCounter fields are shared state, so start must run before refresh messages
 * arrive.
 */
package app.push

import android.content.Context
import android.graphics.Bitmap
import app.bus.MessageBus
import app.bus.MessageHandler
import app.dialog.PlatformLocator
import app.label.LabelRepository
import app.network.ProviderFactory
import com.gallavio.client.controller.Controller
import com.gallavio.client.engine.RefreshMessage
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ImageUrlProvider
import com.gallavio.domain.service.PicassoImageLoader
import com.gallavio.domain.service.ThumbnailUrlProvider
import com.gallavio.label.model.Label
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import com.gallavio.util.bus.BusMessage
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.security.SecureRandom
import java.util.ArrayList

class HighlightsPushNotificationHandler : MessageHandler {

    /**
     * Both fields are written by start and read on later refreshes. labelId must parse with toLong
     * and labelCounter with toInt, for example "42" and "3".
     */
    private lateinit var labelId: String
    private lateinit var labelCounter: String

    private val tag: String = "HighlightsPushNotificationHandler"

    private fun getImageLoader(applicationContext: Context): ImageLoader =
        PicassoImageLoader.getInstance(applicationContext, ProviderFactory.getProvider(applicationContext))

    private fun createImageUrlProvider(): ThumbnailUrlProvider =
        ImageUrlProvider(Controller.getInstance().configuration)

    private fun createLabelRepository(): LabelRepository =
        LabelRepository(ProviderFactory.getDefaultClientProvider())

    private fun processRefresh() {

        val labelById = Controller.getInstance().getLabels().getLabelByGuid(labelId)
        // While the label is absent, the handler stays registered and tries again on the next
        // completed refresh.
        if (labelById == null) {
            Logger.info(tag) { "Refresh completed but label $labelId not yet present in db" }
        } else {
            Logger.info(tag) { "Handling highlight push notification for label $labelId" }

            // The handler unregisters before fetching, so only the first refresh that finds the
            // label leads to a notification.
            MessageBus.getInstance().removeHandler(RefreshMessage::class.java, this)

            val labelIds = ArrayList(listOf(labelId.toLong()))
            val labelTypes = ArrayList(listOf("event", "flashback"))
            // The filter keeps the list only when its first label has the requested id. An empty
            // list, or a first id such as 7 when 42 was asked for, leaves the Maybe empty, so no
            // cover is loaded.
            val maybeLabel = createLabelRepository().getLabels2(labelIds, labelTypes)
                .filter { list ->
                    if (list.isEmpty()) {
                        Logger.error(tag) { "No Label found, discarding notification" }
                        false
                    } else if (list.first().labelid != labelId.toLong()) {
                        Logger.error(tag) { "No Label found, discarding notification" }
                        false
                    } else {
                        true
                    }
                }
                .map { mainLabels -> mainLabels.first() }
                .map { mainLabel -> loadCover(mainLabel) }

            // The success log fires once loadCover has started its own subscription, not when the
            // notification actually appears.
            maybeLabel
                .subscribeOn(Schedulers.io())
                .subscribe({ Logger.info(tag) { "Highlight notification for $labelId sent" } }, RxUtils.logError)
        }
    }

    private fun fetchCoverBitmap(coverItemId: Long): Maybe<Bitmap> {
        val coverUrl = createImageUrlProvider().getLargeThumbnailUrl(coverItemId.toString())

        val applicationContext = Controller.getInstance().configuration.context
        val imageLoader = getImageLoader(applicationContext)
        // onErrorComplete turns a failed image load into an empty Maybe, so showNotification is
        // skipped and no notification appears without a cover.
        return imageLoader.loadBitmap(coverUrl, ImageLoadOptions.defaults()).onErrorComplete()
    }

    private fun loadCover(mainLabel: Label) {
        fetchCoverBitmap(mainLabel.cover.coverItemId)
            .map { bitmap -> showNotification(mainLabel, bitmap) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun showNotification(mainLabel: Label, bitmap: Bitmap) {
        val messageBoardController = Controller.getInstance().notificationController
        // labelCounter is parsed at display time. The third argument is a fresh random boolean on
        // each call.
        messageBoardController.showLabelNotification(mainLabel, labelCounter.toInt(), SecureRandom().nextBoolean(), bitmap)
    }

    override fun receiveMessage(message: BusMessage) {
        if (message is RefreshMessage) {
            val status = message.size
            // 4: refresh completed
            if (status == 4) {
                processRefresh()
            }
        }
    }

    override fun runOnSeparateThread(): Boolean {
        return true
    }

    /**
     * A second call overwrites the target label and counter and registers the handler again.
     */
    fun start(labelId: String, labelCounter: String) {
        this.labelId = labelId
        this.labelCounter = labelCounter
        MessageBus.getInstance().addHandler(RefreshMessage::class.java, this)
        PlatformLocator.getSettings().onItemsRemoved(mutableListOf())
    }

    companion object {

        private var sInstance: HighlightsPushNotificationHandler? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): HighlightsPushNotificationHandler {
            if (sInstance == null) {
                sInstance = HighlightsPushNotificationHandler()
            }
            return sInstance as HighlightsPushNotificationHandler
        }
    }
}
