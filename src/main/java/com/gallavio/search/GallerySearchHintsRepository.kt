/*
 * Supplies gallery search hints. The no-arg constructor takes its storage and a
 * GallerySearchLabelProvider from the Controller singleton. The default hint and the
 * SearchWordSupplier are each created once, lazily, so every createHintSupplier call returns that
 * one supplier.
 */
package com.gallavio.search

import app.localization.MessageResolver
import com.gallavio.client.controller.Controller

class GallerySearchHintsRepository(
  localization: MessageResolver,
  private val searchLabelProvider: GallerySearchLabelProvider
) : BaseSearchHintsRepository(localization) {

  constructor() : this(
    localization = Controller.getInstance().storage,
    searchLabelProvider = GallerySearchLabelProvider()
  )

  override val defaultHint: String by lazy {
    localization.getString("search_hint_default_gallery")
  }

  private val _searchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }

  override fun createHintSupplier(): HintSupplier = _searchWordRepository
}
