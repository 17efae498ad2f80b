/*
 * Holds at most one view filter per filter id in a concurrent map; registering a filter whose id
 * is already present replaces the earlier one, and a null filter is ignored.
 */
package com.gallavio.client.source.filters

import java.util.concurrent.ConcurrentHashMap

class ViewFilterRegistry {

  private val viewFilters = ConcurrentHashMap<ViewFilter.ID, ViewFilter<*>>()
  fun <FilterType> register(viewFilter: ViewFilter<FilterType>?) {
    if (viewFilter == null) {
      return
    }
    val id = viewFilter.filterId
    viewFilters[id] = viewFilter
  }

  fun clear() {
    viewFilters.clear()
  }

  /**
   * The map's iteration order is not fixed, so when several filters are enabled, any one of them
   * may be returned.
   */
  fun findActive(): ViewFilter<*>? = viewFilters.values.firstOrNull { it.isEnabled }

  @Suppress("UNCHECKED_CAST")
  fun <FilterType> getFilterValue(id: ViewFilter.ID): FilterType? = getFilter<FilterType>(id)?.value

  @Suppress("UNCHECKED_CAST")
  fun <FilterType> getFilter(id: ViewFilter.ID): ViewFilter<FilterType>? = viewFilters[id] as? ViewFilter<FilterType>

  fun deactivateAll() {
    for (filter in viewFilters.values) {
      filter.setEnabled(false)
    }
  }
}
