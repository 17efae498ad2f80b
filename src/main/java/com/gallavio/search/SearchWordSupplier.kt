package com.gallavio.search

class SearchWordSupplier(
  private val searchLabelProvider: RandomLabelProvider
) : HintSupplier {
  override fun get(): String? {
    // No label gives a null hint.
    val label = searchLabelProvider.pickRandomLabel() ?: return null
    // Geolocalized labels keep only the part before the first comma
    return if (label.origin == "geolocalized") {
      // "Rome, Italy" gives "Rome"; a name without commas stays whole.
      label.name.split(",").first()
    } else {
      label.name
    }
  }
}
