/*
 * Checks that a push payload carries the labelid, labelcounter and labelname keys, then hands the
 * label id and counter to the shared highlights notification handler. A payload missing any of
 * these keys is logged as malformed and dropped.
 */
package app.push

import com.gallavio.util.Logger

/**
 * Handles a highlight push notification for a label.
 */
class HighlightsPushHandler(private val data: Map<String, Any>) : Runnable {
    private val tag = "HighlightsPushHandler"
    private lateinit var labelId: String
    private lateinit var labelCounter: String

    /**
     * The lateinit fields are assigned only after the key check passes, and labelMessage reads
     * labelId, so it must not be built any earlier.
     */
    override fun run() {
        if (!isHighlightPush(data)) {
            Logger.errorWith(tag) { wrongFormatMessage }
            return
        }
        labelId = data["labelid"] as String
        labelCounter = data["labelcounter"] as String
        Logger.info(tag) { labelMessage }
        HighlightsPushNotificationHandler.getInstance().start(labelId, labelCounter)
    }

    private val wrongFormatMessage: String
        get() = "Received highlight push notification with wrong format"

    private val labelMessage: String
        get() = "Received highlight push notification for label $labelId"

    companion object {
        @JvmStatic
        fun isHighlightPush(data: Map<String, Any>): Boolean {
            return data.containsKey("labelid") && data.containsKey("labelcounter")
                    && data.containsKey("labelname")
        }
    }
}
