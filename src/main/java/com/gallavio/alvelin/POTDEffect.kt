package com.gallavio.alvelin

import filterchain.ImageFilterChain

/**
 * The effects a pic of the day can be drawn with; the constant's name is what AlveLin.filterName
 * stores.
 */
enum class POTDEffect(val filter: ImageFilterChain) {
    THE_ONLY_FILTER_WE_LIKE(ImageFilterFactory().createFilterChain())
}
