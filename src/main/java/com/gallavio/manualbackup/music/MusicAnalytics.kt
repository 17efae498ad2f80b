/*
 * Screen tracker that tags its events with the music item value and leaves the rest to its base
 * class.
 */
package com.gallavio.manualbackup.music

import analytics.Analytics2
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.manualbackup.BaseScreenTracker

class MusicAnalytics(
    analytics: Analytics2,
) : BaseScreenTracker(analytics) {

    override val extraValue: ExtraValue = ExtraValue.ITEM_MUSIC
}
