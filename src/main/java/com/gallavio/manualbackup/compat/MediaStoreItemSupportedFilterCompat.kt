/*
 * Accepts a media item only when its lowercased file extension is among the extensions declared by
 * the given media type plugins.
 */
package com.gallavio.manualbackup.compat

import com.gallavio.manualbackup.MediaStoreItem
import com.gallavio.manualbackup.MediaStoreItemFilter
import com.gallavio.util.StringUtil
import media.plugin.MediaTypePlugin

class MediaStoreItemSupportedFilterCompat(
  private val mediaTypePlugins: List<MediaTypePlugin>
) : MediaStoreItemFilter {
  /**
   * Built once, on the first call to matches, by merging every plugin's extension list into one
   * hash set, so repeated extensions collapse and each lookup is a hash check.
   */
  private val supportedExtensions by lazy {
    mediaTypePlugins.map { it.supportedExtensions.toList() }.flatten().toHashSet()
  }

  private val MediaStoreItem.normalizedName get() = StringUtil.getFileExtension(name)?.lowercase()

  override fun matches(item: MediaStoreItem) = item.normalizedName in supportedExtensions
}
