// Stands in for the IMG.LY SDK's SdkContext (ly.img.android), which is not served: the SDK's list of the
// render operations (Rox operations) that the preview and the export chain from.
package ly.img.android

import ly.img.android.pesdk.backend.operator.videocomposition.*

object SdkContext {
  /** The operation classes of the render chain, in chain order (the load step asks the video composition first). */
  @JvmStatic
  val operationStack: Array<Class<*>> = arrayOf(
    RoxVideoCompositionOperation::class.java,
    RoxLoadOperation::class.java,
    RoxCropMaskOperation::class.java,
    RoxFilterOperation::class.java,
    RoxAdjustOperation::class.java,
    RoxClarityOperation::class.java,
    RoxSharpnessOperation::class.java,
    RoxFocusOperation::class.java,
    RoxLayerCombineOperation::class.java,
    RoxScreenOperation::class.java,
    RoxSaveOperation::class.java
  )

  /** The same chain, as the export looks it up. */
  @JvmStatic
  val context: Array<Class<*>> get() = operationStack
}
