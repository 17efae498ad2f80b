/*
 * Draws the selected overlay image over the edited photo on the GPU, using the intensity and blend
 * mode from the overlay settings. renderContent works out the transformed crop rect, fits the
 * overlay's pixel size to it, uploads a bitmap into the overlay texture, clips with a scissor and
 * draws through the layer program onto the background texture. In preview the texture is uploaded
 * once, until setup or resetDirty clears the dirty flag; export uploads it on every call. Each
 * temporary MultiRect is chained onto a RecyclerMark so that one recycle call frees them all.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import programs.GlProgramLayerDraw
import ly.img.android.pesdk.backend.layer.base.GlFramebufferLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.ScreenEvent

open class OverlayGlLayer(stateHandler: StateHandler, private val settings: OverlaySettings) : GlFramebufferLayer(stateHandler) {

	private val transformSettings: TransformSettings by lazy { this.stateHandler.getState(TransformSettings::class.java) }

	private val scissor by SetupInit { GlClearScissor() }
	private val layerRect by SetupInit { GlLayerRect() }
	private val overlayTexture by SetupInit { GlImageTexture.LINEAR() }
	private val programLayerDraw by SetupInit { GlProgramLayerDraw() }

	// True once the preview texture has been uploaded
	private var dirty = false

	init {
		setVisible(false)
	}

	/**
	 * Clearing the flag makes the next preview render upload the overlay bitmap again, for example
	 * after the asset has changed.
	 */
	protected fun resetDirty() {
		dirty = false
		requestUpdate()
	}

	/**
	 * Only schedules a redraw; in preview the texture already uploaded is reused.
	 */
	protected fun invalidateLayer() {
		requestUpdate()
	}

	override fun hasChanges(): Boolean {
		return false
	}

	override fun handleTouchEvent(event: ScreenEvent): Boolean {
		return false
	}

	override fun onBoundsChanged(rect: Rect) {

	}

	override fun onDraw(canvas: Canvas) {

	}

	override fun setup(): Boolean {
		super.setup()
		// New setup means the next preview render uploads into the overlay texture instead of
		// reusing an earlier upload.
		dirty = false
		return true
	}

	override fun onScreenEvent(event: ScreenEvent) {

	}

	override fun requiresBackground(): Boolean {
		// Matches the early return in renderContent: without an asset nothing is blended, so no
		// background is needed.
		return OverlayAsset.none != settings.overlayAsset
	}

	override fun renderContent(operationRequest: OperationRequest, backgroundTexture: GlTexture?) {
		// The early return must also recycle the mark, or the pooled object would be lost.
		val markedRects = RecyclerMark.obtain()
		val overlayAsset = settings.overlayAsset
		if (OverlayAsset.none == overlayAsset) {
			markedRects.recycle()
			return
		}

		var contentRect = transformSettings.obtainTransformedCropRect(operationRequest.transformation)
		// Linking the rect into the mark's chain lets the final recycle call free it together with
		// the mark.
		markedRects.getLast().setNext(contentRect)
		markedRects.setLast(contentRect)

		val overlayImgSize =
						overlayAsset.overlaySource.size

		var sourceRect = fitTextureRect(contentRect, overlayImgSize.width, overlayImgSize.height)
		markedRects.getLast().setNext(sourceRect)
		markedRects.setLast(sourceRect)

		val imageCropRect = operationRequest.outputRect

		if (operationRequest.isPreviewMode) {
			if(!dirty) {
				updateTexture(operationRequest, sourceRect)
			}
		} else {
			updateTexture(operationRequest, sourceRect)
			// In export the bitmap was fetched for sourceRect within the output rect, so it is
			// drawn across the whole output rect.
			sourceRect = imageCropRect
		}

		// fitTextureRect can extend past the crop on one axis, so the scissor keeps the draw
		// inside the content rect.
		scissor.setRects(contentRect, imageCropRect)
		scissor.apply()

		layerRect.updateLayer(sourceRect, containerRect = imageCropRect)
		layerRect.updateCrop(sourceRect, containerRect = imageCropRect)
		layerRect.attachProgram(programLayerDraw)

		programLayerDraw.setTexture(overlayTexture)
		programLayerDraw.setIntensity(settings.intensity)
		programLayerDraw.setBlendMode(settings.blendMode)
		programLayerDraw.setBackgroundTexture(backgroundTexture)

		layerRect.begin()
		layerRect.end()
		scissor.restore()

		scissor.restore()
		markedRects.recycle()
	}

	private fun updateTexture(operationRequest: OperationRequest, sourceRect:MultiRect) {
		val overlayAsset = settings.overlayAsset
		if(OverlayAsset.none != overlayAsset){
			val overlaySource = overlayAsset.overlaySource
			// Preview fetches the bitmap at the request size; when no bitmap comes back, a
			// fallback or placeholder bitmap is uploaded.
			val overlayBitmap: Bitmap = if (operationRequest.isPreviewMode) {
				overlaySource.getBitmap(operationRequest.width, operationRequest.height, false) ?: BitmapUtils.loadFallbackBitmap()
			} else {
				overlaySource.getBitmap(sourceRect, operationRequest.outputRect) ?: BitmapUtils.legacyPlaceholder
			}
			overlayTexture.uploadBitmap(overlayBitmap)
			dirty = true
			requestUpdate()
		}
	}

	companion object {

		/**
		 * Scales a texture of the given size so that it covers [contextRect], keeping its aspect ratio
		 * and aligning it to the top left corner of [contextRect].
		 *
		 * @param contextRect the rect the texture should cover
		 * @param textureWidth the width of the texture
		 * @param textureHeight the height of the texture
		 *
		 * @return a new [MultiRect] with the placement of the texture
		 */
		fun fitTextureRect(contextRect: MultiRect, textureWidth: Int, textureHeight: Int): MultiRect {
			var sourceImageAspectRatio = textureWidth.toFloat() / textureHeight
			var screenAspectRatio = contextRect.aspectRatio.toFloat()
			val rect = MultiRect.obtainEmpty()

			// From here the two variables hold lengths, not ratios. Example: texture 1000x500
			// (ratio 2) and context 400x400 (ratio 1): 2 is not below 1, so scale = 500 / 400 =
			// 1.25.
			if (sourceImageAspectRatio < screenAspectRatio) {
				sourceImageAspectRatio = textureWidth.toFloat()
				screenAspectRatio = contextRect.width()
			} else {
				sourceImageAspectRatio = textureHeight.toFloat()
				screenAspectRatio = contextRect.height()
			}
			val scale = sourceImageAspectRatio / screenAspectRatio

			rect.top = contextRect.top
			rect.left = contextRect.left
			// Continuing the example, the width is 1000 / 1.25 = 800 and the height is 500 / 1.25
			// = 400, so the height matches and the rect overflows to the right.
			rect.right = contextRect.left + textureWidth / scale
			rect.bottom = contextRect.top + textureHeight / scale

			return rect
		}
	}

}
