/*
 * Produces the GL texture for a requested region of the editor's source, either from a texture
 * returned by sourceTextureAsRequestedOrNull or by filling a new frame buffer from a tiled source
 * texture. glSetup must run first: it creates the tile texture and the shared square preview
 * texture, and it binds the source through updateSource once LoadState knows it. updateSource
 * chooses what the tile texture loads from LoadState.sourceType and acts only when the settings
 * URI changes. On final requests doOperation also paints a square crop of its result into the
 * shared preview texture.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.net.Uri
import android.opengl.GLES30
import math.MathUtils
import delegates.PropertyDelegate
import ly.img.android.DefaultImageSources
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.TileTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import kotlin.math.min

open class RoxLoadOperation : RoxGlOperation() {

    /**
     * Created once in glSetup; until then updateSource does nothing.
     */
    private lateinit var sourceTileTexture: TileTexture
    /**
     * Last URI handled by updateSource, compared against LoadSettings.source so repeated calls
     * with the same URI do not reload.
     */
    private var sourceUri: Uri? = null

    private var released = false
    private var isImageSource = false
    private var sourceReady = false
    /**
     * Set when a source is bound; the first successful fill clears it and calls
     * loadState.onSourcePreloaded, so that call happens once per bound source.
     */
    private var needsSourceUpdate = true

    override val estimatedMemoryConsumptionFactor = 1f

    private val previewShape by PropertyDelegate {
        GlCanvas()
    }

    /**
     * Each state object is fetched from stateHandler on first use, then cast on every read.
     */
    private val loadSettings
      get() = loadSettingsLazy.value as LoadSettings
    private val loadSettingsLazy = lazy { stateHandler.getState(LoadSettings::class.java) }

    private val loadState
      get() = loadStateLazy.value as LoadState
    private val loadStateLazy = lazy { stateHandler.getState(LoadState::class.java) }

    private val saveState
      get() = saveStateLazy.value as EditorSaveState
    private val saveStateLazy = lazy { stateHandler.getState(EditorSaveState::class.java) }

    companion object {
        // Small square thumbnail of the source, shared by all load operations
        var previewTexture: GlFrameBufferTexture? by GlObject.Delegate<GlFrameBufferTexture?> { null }
    }

    override fun doOperation(requested: OperationRequest): GlTexture {
        // A non-null texture here skips the tile path entirely.
        var texture = sourceTextureAsRequestedOrNull(requested)

        if (texture != null) {

            sourceReady = true

            // Example: a 1920 x 1080 final request gives a 0,0,1920,1080 rect whose shorter side,
            // 1080, sets a 1080 x 1080 square that is drawn into the preview.
            if (requested.isFinal) {
                val previewTexture1 = previewTexture
                if (previewTexture1 != null) {
                    val rect = MultiRect.obtainFromInts(
                            0,
                            0,
                            requested.width,
                            requested.height
                    )
                    val maxPreview = min(rect.width, rect.height)
                    rect.setSizeAtEdge(maxPreview, maxPreview, null)
                    previewTexture1.drawSource(texture, rect, requested.width, requested.height)
                    rect.recycle()
                }
            }
        } else {
            // Preview requests for a source not flagged as an image are marked incomplete.
            if (!requested.isFinal && !isImageSource) {
                flagAsIncomplete()
            }

            // isImageSource is recomputed only on the switch away from a directly supplied
            // texture.
            if (sourceReady) {
                sourceReady = false
                isImageSource = sourceTileTexture.isInitialized
                        && loadState.sourceType == LoadState.SourceType.IMAGE
            }

            if (requested.isFinal) {
                if (released) {
                    released = false
                }
            } else if (!sourceTileTexture.isInitialized) {
                updateSource()
            }

            texture = GlFrameBufferTexture.create(requested.width, requested.height)
            texture.setParameters(GLES30.GL_LINEAR)

            // The third argument is true only for preview requests; a failed fill marks the result
            // incomplete and leaves needsSourceUpdate set for a later attempt.
            if (!sourceTileTexture.fillRegion(requested.region, texture, !requested.isFinal)) {
                flagAsIncomplete()
            } else if (needsSourceUpdate) {
                needsSourceUpdate = false
                loadState.onSourcePreloaded()
            }

            // The thumbnail is filled straight from the tile texture, using a square cut from the
            // requested region and sized by its shorter side.
            if (requested.isFinal) {
                val previewTexture1 = previewTexture
                if (previewTexture1 != null) {
                    val rect = MultiRect.obtainCopy(requested.region)
                    val maxPreview = min(rect.width, rect.height)
                    rect.setSizeAtEdge(maxPreview, maxPreview, null)
                    sourceTileTexture.fillRegion(rect, previewTexture1, false)
                    rect.recycle()
                }
            }

            // canCache is set by updateSource for image sources; otherwise the operation is
            // flagged dirty after every run.
            if (!canCache) {
                flagAsDirty()
            }
        }
        return texture
    }

    /**
     * Every branch, including VIDEO, which loads nothing into the tile texture, records the URI
     * and sets needsSourceUpdate.
     */
    open fun updateSource() {
        if (this::sourceTileTexture.isInitialized) {
            val uri = loadSettings.source
            if (sourceUri != uri) {
                when (loadState.sourceType) {
                    LoadState.SourceType.BROKEN -> {
                        sourceTileTexture.setSource(ImageSource.create(DefaultImageSources.BROKEN_OR_MISSING_FILE), false)
                    }
                    LoadState.SourceType.VIDEO -> {
                        isImageSource = false
                    }
                    else -> {
                        isImageSource = true
                        // The export flag from EditorSaveState is passed along with the new image
                        // source.
                        sourceTileTexture.setSource(ImageSource.create(loadSettings.source), saveState.isExporting)
                        canCache = true
                    }
                }
                needsSourceUpdate = true
                sourceUri = uri
            }
        }
    }

    override fun glSetup(): Boolean {
        if (!this::sourceTileTexture.isInitialized) {

            sourceTileTexture = TileTexture()
            // Changes in the tile texture invalidate this operation, except during export.
            sourceTileTexture.setOnChanged {
                if (!saveState.isExporting) {
                    flagAsDirty()
                }
            }

            // The side is 72 times uiDensity, rounded; at density 2 that gives 144 x 144 pixels.
            previewTexture = GlFrameBufferTexture(
                    MathUtils.round(72f * uiDensity),
                    MathUtils.round(72f * uiDensity)
            ).also { it.setParameters(GLES30.GL_LINEAR) }
        }

        // Returning false while the source is unknown reports setup as not done.
        if (loadState.isSourceKnown()) {
            updateSource()
            return true
        }
        return false
    }

    override fun onRelease() {
        super.onRelease()
        // The next final request in doOperation clears this again.
        released = true
    }

}
