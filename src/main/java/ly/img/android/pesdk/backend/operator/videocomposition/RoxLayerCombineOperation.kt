/*
 * Composites the edited image and its overlay layers into one framebuffer texture for the render
 * chain. doOperation maps the requested region back through the inverse crop transformation,
 * requests that source region, and draws it into one of two framebuffer textures, with optional
 * scissor clipping and a tiled transparency background. It then draws each layer from
 * LayerListSettings, and the watermark, using premultiplied-alpha blending. Layers that need the
 * pixels beneath them get a snapshot from swapBufferTexture, which moves drawing to the other
 * buffer. bufferIndex is the state these calls share: drawing starts on
 * bufferTextures[bufferIndex], and the same index is returned after any swaps.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.opengl.GLES20
import delegates.LazyFast
import ly.img.android.DrawableResources
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShapes
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.layer.base.GlFramebufferLayer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.layer.base.LayerHooks
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.opengl.programs.GlProgramShapeDraw

class RoxLayerCombineOperation : RoxGlOperation() {

  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  private val layerListSettings: LayerListSettings by lazy { stateHandler.getStateModel(LayerListSettings::class.java) }

  private val transformSettings: TransformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

  /**
   * Evaluated once on first access, so later changes to the watermark config are not picked up by
   * this instance.
   */
  private val hasWatermark by LazyFast { layerListSettings.getWatermarkConfig().image != null }
  private val watermarkLayer by LazyFast { WatermarkGlLayer(stateHandler) }

  private var bufferIndex: Int = 0
  /**
   * Two buffers alternate so that one can hold a finished snapshot while drawing continues on the
   * other.
   */
  private val bufferTextures by LazyFast {
    val textures = ArrayList<GlFrameBufferTexture>(2)
    for (i in 0 until 2) {
      textures += GlFrameBufferTexture()
        .also { it.setParameters(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE) }
    }
    textures
  }

  private val shapeDrawProgram by LazyFast { GlProgramShapeDraw() }
  private val glScissor by LazyFast { GlClearScissor() }
  private val imageShape by LazyFast {
    GlRect(GlShapes.imageVertices, false)
  }
  /**
   * Texture coordinates run from 0 to 6 across the full clip-space quad, so with GL_REPEAT the
   * transparency pattern tiles six times along each axis.
   */
  private val stageShape by LazyFast {
    GlRect(
      floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f
      ),
      floatArrayOf(
        0f, 0f,
        0f, 6f,
        6f, 0f,
        6f, 6f
      ),
      true
    )
  }
  /**
   * GL_REPEAT is required for the tiling that stageShape's coordinates produce.
   */
  private val transparentIdentityTexture by LazyFast {
    GlImageTexture()
      .also { texture ->
        texture.setParameters(GLES20.GL_LINEAR, GLES20.GL_REPEAT)
        texture.setBitmap(
          ImageSource.create(
            DrawableResources.transparentIdentity
          )
            .getBitmap()!!
        )
      }
  }

  override val estimatedMemoryConsumptionFactor: Float = 1f

  init {
    canCache = false
  }

  /**
   * Ends drawing on the current buffer, copies its content into the other buffer, and resumes
   * drawing there without the clearing flag used for the base draw. The old buffer is returned as
   * the background. For example, with index 0 the index becomes 1, buffer 0 is returned, and later
   * layers draw onto buffer 1.
   */
  private fun swapBufferTexture(): GlFrameBufferTexture {
    val currentBuffer = bufferTextures[bufferIndex]

    bufferIndex = (bufferIndex + 1) % bufferTextures.size
    val nextBuffer = bufferTextures[bufferIndex]

    currentBuffer.endDraw()
    nextBuffer.copyFrom(currentBuffer)
    nextBuffer.beginDraw(false)
    return currentBuffer
  }

  private fun obtainLayerTexture(layer: GlFramebufferLayer): GlFrameBufferTexture? {
    // Swaps only for layers that read the background; others get null and keep drawing on the
    // current buffer.
    return if (layer.needsBackgroundTexture()) swapBufferTexture() else null
  }

  private fun renderLayer(
    layer: LayerHooks,
    layerRequest: Request,
    isStaticLayerDisable: Boolean
  ): Boolean {
    // A layer is skipped only when static layers are disabled and it is a LayerBase reporting
    // itself static. Layers that are neither GlLayer nor GlFramebufferLayer draw nothing.
    if ((layer as? LayerBase)?.isStaticLayer() != true || !isStaticLayerDisable) {
      when (layer) {
        is GlLayer -> layer.drawLayer(layerRequest)

        is GlFramebufferLayer -> layer.drawLayer(
          layerRequest,
          obtainLayerTexture(layer)
        )
      }
    }
    // Always true, so layersAreComplete only turns false through the exception handler in
    // doOperation.
    return true
  }

  override fun doOperation(requested: OperationRequest): GlTexture {
    val isHighRes = requested.isHighResolution()

    // The scissor is used only for high-resolution requests without flag 16.
    val enableScissor = isHighRes
        && !showState.hasFlag(16)

    val layerSettingsDisplayMatrix = transformSettings.cropTransformation

    var layersAreComplete = true

    val disableStaticLayers = isHighRes
        && showState.hasFlag(32)

    val disableTransform = isHighRes
        && showState.showsTransparency()

    val mark = RecyclerMark.obtain()

    val cropRect: MultiRect
    val inverseDisplayMatrix = layerSettingsDisplayMatrix.obtainInverted()
    // With the scissor, cropRect stays in display space for clipping, and its copy is mapped into
    // source space. Otherwise the whole stage rect bounds the source.
    val texSrcRect = if (enableScissor) {
      cropRect = transformSettings.getCachedCropRect(MultiRect.obtainFromMark(mark))
      MultiRect.obtainFromMarkCopy(mark, cropRect)
        .transform(inverseDisplayMatrix)
    } else {
      cropRect = showState.getStageRect()
      showState.getStageRect()
    }

    // Maps the requested region into source coordinates, clips it to texSrcRect, and rounds it
    // outward so that every needed pixel is requested.
    val prepareSourceRect = MultiRect.obtainFromMarkCopy(mark, requested.region)
      .apply {
        transform(inverseDisplayMatrix)
        intersect(texSrcRect)
        expandToIntegers()
      }

    val nextRequest = Request.obtainFrom(requested)
    nextRequest.setRegion(prepareSourceRect)

    val requestedTexture = requestSourceAsTexture(nextRequest)
    nextRequest.recycle()

    if (enableScissor) {
      glScissor.set(cropRect, requested.region)
    }

    if (disableTransform) {
      if (enableScissor) {
        glScissor.enable()
      }

      shapeDrawProgram.let { program ->
        stageShape.enable(program)
        program.setUniformImage(transparentIdentityTexture)

        stageShape.draw()
        stageShape.disable()
      }

      if (enableScissor) {
        glScissor.disable()
      }
    }

    // Draw base texture
    bufferTextures[bufferIndex]
      .let { texture ->
        texture.changeSize(requested.width, requested.height)
        // The buffer is resized to the request and cleared before the base image is drawn.
        texture.beginDraw(true)
      }

    if (enableScissor) {
      glScissor.enable()
    }

    imageShape.setShape(
      prepareSourceRect,
      layerSettingsDisplayMatrix,
      requested.region
    )

    shapeDrawProgram.let { program ->
      imageShape.enable(program)
      program.setUniformImage(requestedTexture)

      imageShape.draw()
      imageShape.disable()
    }

    if (enableScissor) {
      glScissor.disable()
    }

    // Rects taken from the mark must not be used after this.
    mark.recycle()

    // Blending starts only after the base image is drawn, so the base replaces the buffer content
    // while layers are composited over it.
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

    // Subscreen Layers
    with(layerListSettings) {
      // The read lock is released in finally, even when a layer throws.
      lockRead()
      try {
        val layerList = layerSettingsList
        try {
          val layerRequest = Request.obtainFrom(requested)

          layerRequest.setTransformation(layerSettingsDisplayMatrix)

          val size = layerList.size
          for (i in 0 until size) {
            // After a failure the remaining layers are skipped.
            if (layersAreComplete) {
              layersAreComplete = renderLayer(
                layer = layerList[i].layer,
                layerRequest = layerRequest,
                isStaticLayerDisable = disableStaticLayers
              )
            }
            // Resets the blend function after each layer in case the layer changed it.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
          }

          if (hasWatermark) {
            renderLayer(
              layer = watermarkLayer,
              layerRequest = layerRequest,
              isStaticLayerDisable = disableStaticLayers
            )
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
          }

          layerRequest.recycle()
        } catch (exception: Exception) {
          // Any exception from a layer marks the result incomplete instead of propagating.
          layersAreComplete = false
        }
      } finally {
        unlockRead()
      }
    }

    layerSettingsDisplayMatrix.recycle()

    if (!layersAreComplete) {
      // Marks the result as incomplete when any layer failed.
      flagAsIncomplete()
    }

    // After swaps, this index points to the buffer holding the final composite.
    return bufferTextures[bufferIndex]
      .also {
        it.endDraw()
      }
  }

  override fun flagAsDirty() {
    super.flagAsDirty()
  }
}
