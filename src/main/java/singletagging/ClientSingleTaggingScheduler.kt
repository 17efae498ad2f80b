package singletagging

import android.content.Context
import android.net.Uri
import app.syvebex.SyveBexItem

/**
 * Schedules the on-device tagging of one uploaded item, read from its local uri.
 */
interface ClientSingleTaggingScheduler {
    fun schedule(context: Context, localUri: Uri, syveBexItem: SyveBexItem)
}
