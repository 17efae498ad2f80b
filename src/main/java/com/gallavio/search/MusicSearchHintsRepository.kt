/*
 * Supplies music search hints: a localized default hint plus a SearchWordSupplier over music
 * labels, each created lazily on first access. Every createHintSupplier call returns that one
 * supplier, and the no-arg constructor takes its dependencies from the Controller singleton.
 */
package com.gallavio.search

import app.localization.MessageResolver
import com.gallavio.client.controller.Controller

class MusicSearchHintsRepository(
  localization: MessageResolver,
  private val searchLabelProvider: MusicSearchLabelProvider
) : BaseSearchHintsRepository(localization) {

  constructor() : this(
    localization = Controller.getInstance().storage,
    searchLabelProvider = MusicSearchLabelProvider()
  )

  override val defaultHint: String by lazy {
    localization.getString("search_hint_default_music")
  }

  private val _searchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }

  override fun createHintSupplier(): HintSupplier = _searchWordRepository

}
