package app.scanner

/** Dimensions of the crop overlay. */
object DimenIds {
    val touchRadius = R.dimen.rts_crop_touch_radius
    val handleRadius = R.dimen.rts_crop_handle_radius
    val strokeWidth = R.dimen.rts_crop_stroke_width
    val edgeTolerance = R.dimen.rts_crop_edge_tolerance
}

/** Colours of the crop overlay. */
object ColorIds {
    val overlay = R.color.rts_crop_overlay
}
