/*
 * Grid sizes, each pairing a column count, from five down to two, with a label key.
 */
package com.gallavio.ui

enum class GridLayoutInfo(val column: Int, val label: String) {
    TINY(5, "actionbar_action_layout_tiny"),
    SMALL(4, "actionbar_action_layout_small"),
    MEDIUM(3, "actionbar_action_layout_medium"),
    LARGE(2, "actionbar_action_layout_large")
}
