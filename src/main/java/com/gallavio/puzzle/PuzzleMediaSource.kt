/*
 * Looks up puzzle media through RxJava Singles: one turns a shared-link key into the first item
 * shared by that link, and the other fetches a guid's link URL to get its key.
 */
package com.gallavio.puzzle

import android.net.Uri
import app.media.link.UrlSupplier
import app.sharedlinks.SharedLinkRepository
import com.gallavio.media.model.Item
import io.reactivex.rxjava3.core.Single

class PuzzleMediaSource(
  private val linkProvider: (String) -> UrlSupplier,
  private val dorleVanRepository: SharedLinkRepository
) {

  fun fetchSharedItem(key: String): Single<Item> {
    return dorleVanRepository.getItemsSharedViaLink(key)
      .map { it.first() }
  }

  fun fetchLinkKey(guid: String): Single<String> {
    // The key is the last path segment of the fetched URL.
    return linkProvider(guid).fetch().map { Uri.parse(it).pathSegments.last() }
  }
}
