package ly.img.android.pesdk.backend.layer.base

/**
 * Stand-in name of the IMG.LY SDK's GlLayer (not served): a layer that renders itself with GL on
 * request, which is GlObjectLayer in this tree.
 */
typealias GlLayer = GlObjectLayer
