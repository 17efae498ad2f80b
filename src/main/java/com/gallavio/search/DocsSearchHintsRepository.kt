/*
 * Supplies docs search hints: a localized default hint and a SearchWordSupplier over a
 * DocsSearchLabelProvider. Both are built lazily on first use, so createHintSupplier returns the
 * same supplier instance on every call.
 */
package com.gallavio.search

import app.localization.MessageResolver
import com.gallavio.client.controller.Controller

class DocsSearchHintsRepository(
  localization: MessageResolver,
  private val searchLabelProvider: DocsSearchLabelProvider
) : BaseSearchHintsRepository(localization) {

  constructor() : this(
    localization = Controller.getInstance().storage,
    searchLabelProvider = DocsSearchLabelProvider()
  )

  override val defaultHint: String by lazy {
    localization.getString("search_hint_default_docs")
  }

  private val _searchWordRepository by lazy { SearchWordSupplier(searchLabelProvider) }

  override fun createHintSupplier(): HintSupplier = _searchWordRepository

}
