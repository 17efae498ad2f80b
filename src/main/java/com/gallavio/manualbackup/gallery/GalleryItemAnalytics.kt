/*
 * Tracks the gallery item screen, contributing only ExtraValue.ITEM_GALLERY to BaseScreenTracker.
 */
package com.gallavio.manualbackup.gallery

import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.manualbackup.BaseScreenTracker
import analytics.Analytics2

class GalleryItemAnalytics(analytics: Analytics2) : BaseScreenTracker(analytics) {
  override val extraValue = ExtraValue.ITEM_GALLERY
}
