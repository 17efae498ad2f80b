package ly.img.android.pesdk.backend.layer.base

/**
 * Stand-in name of the IMG.LY SDK's LayerI (not served): the layer interface that settings create,
 * which is LayerHooks in this tree.
 */
typealias LayerI = LayerHooks
