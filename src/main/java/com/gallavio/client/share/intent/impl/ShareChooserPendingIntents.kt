/*
 * Builds the broadcast PendingIntent for a share chooser. It carries the event's resource id and a
 * tracking flag, which ShareWithChooserIntentReceiver reads back when the broadcast arrives.
 */
package com.gallavio.client.share.intent.impl

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.gallavio.analytics.constants.Event
import com.gallavio.client.share.intent.impl.ShareWithChooserIntentReceiver.Companion.SHARE_EVENT_EXTRA
import com.gallavio.client.share.intent.impl.ShareWithChooserIntentReceiver.Companion.TRACK_EVENT_EXTRA
import com.gallavio.util.SecureRandomUtils

class ShareChooserPendingIntents {

    companion object {
        @JvmStatic
        fun createShareIntent(
            appContext: Context,
            sharedEvent: Event,
            trackEvent: Boolean
        ): PendingIntent {
            // A random request code gives each call its own PendingIntent rather than one shared
            // one. FLAG_UPDATE_CURRENT refreshes the extras if two codes collide, and
            // FLAG_IMMUTABLE stops holders from altering the intent.
            return PendingIntent.getBroadcast(
                appContext,
                SecureRandomUtils.nextRandomInt(),
                Intent(appContext, ShareWithChooserIntentReceiver::class.java)
                    .putExtra(SHARE_EVENT_EXTRA, sharedEvent.resId)
                    .putExtra(TRACK_EVENT_EXTRA, trackEvent),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
