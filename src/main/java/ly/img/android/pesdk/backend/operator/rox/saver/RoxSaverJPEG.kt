/*
 * Exports the edited image as a JPEG, in one of two ways chosen in startExport. Images under 64
 * pixels in width or height are rendered as one tile, compressed with Bitmap.compress into a temp
 * file, and copied with EXIF into the output URI in finishingExport. Larger images are cut into a
 * grid of tiles. The header and EXIF are written first, and processChunk then renders each tile,
 * converts it on the GPU and streams its pixels to the output through native calls.
 * finishingExport ends the stream. The grid fields set in startExport are read by every later
 * call, so startExport must run first.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.UriStreams
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.videocomposition.RoxSaveOperation
import ly.img.android.pesdk.ui.utils.MemoryUtils
import ly.img.android.pesdk.utils.UriHelper
import math.MathUtils
import ly.img.android.pesdk.utils.RangeUtils
import gl.GlHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

  private val transformSettings: TransformSettings by lazy {
    stateHandler.getState(TransformSettings::class.java)
  }

  private val photoEditorSaveSettings: PhotoEditorSaveSettings by lazy {
    stateHandler.getState(PhotoEditorSaveSettings::class.java)
  }

  private val saveState: EditorSaveState by lazy {
    stateHandler.getState(EditorSaveState::class.java)
  }

  private val progressState: ProgressState by lazy {
    stateHandler.getState(ProgressState::class.java)
  }

  private val showState: EditorShowState by lazy {
    stateHandler.getState(EditorShowState::class.java)
  }

  private val loadSettings: LoadSettings by lazy {
    stateHandler.getState(LoadSettings::class.java)
  }

  /**
   * Off-screen target for the current tile: the bitmap source in single-chunk mode, otherwise the
   * YUV output that is read back into the stream.
   */
  private val prepareTexture by ValueHolder(true) {
    GlFrameBufferTexture().also {
      it.setMinFilter(GLES20.GL_NEAREST)
    }
  }

  /**
   * Outline of the current tile in preview space, drawn by the shape program onto previewTexture.
   */
  private val previewChunkRect by ValueHolder(true, ::GlRect)

  private val previewTexture by ValueHolder(true) {
    GlFrameBufferTexture().also { it.setMinFilter(GLES20.GL_LINEAR) }
  }

  private val colorShiftGlProgram by ValueHolder(true) {
    GlProgramShiftOrderAndConvertToYUV()
  }

  private val shapeDraw by ValueHolder(true) { GlProgramShapeDraw() }

  private lateinit var cropRect: MultiRect
  private lateinit var outputStream: OutputStream
  private var quality = 0
  private var imageWidth = 0
  private var imageHeight = 0
  /**
   * Tile size in output pixels; processChunk multiplies it by previewScale to get crop-rect units.
   */
  private var chunkWidth = 0
  private var chunkHeight = 0
  // setup vars for calculate where's what thunk
  private var columnCount = 0
  private var rowCount = 0
  private var chunkCount = 0
  private var singleChunk = false
  private var tempFile: File? = null
  private var previewScale = 1f

  /**
   * Scratch buffer handed to every native writer call.
   */
  private val buffer = ByteArray(8 * 1024)

  override fun interruptChunkBench() {}

  override fun finishingExport() {
    // Closing first flushes the compressed bytes to tempFile before it is read back.
    if (singleChunk) {
      outputStream.close()
      val tag = photoEditorSaveSettings.exifMode
      tag[Exify.TAG.ORIENTATION] = 1.toShort()

      UriStreams.openOutputStream2(saveState.outputUri!!).use { outstream ->
        FileInputStream(tempFile).use { instream ->
          Decoder.getInputStream(loadSettings.source).use {
            tag.write(it, instream, outstream, true)
          }
        }
      }
      // The source is disposed only after its EXIF has been copied into the output.
      loadSettings.source?.let { UriHelper.dispose(it) }

      tempFile?.delete()

    } else {
      writeEOF(outputStream, buffer)
      outputStream.flush()
      outputStream.close()
    }
  }

  override fun startChunkBench() {}

  override fun startExport(): Unit {

    @Suppress("DEPRECATION")
    cropRect = transformSettings.obtainTransformedCropRect(transformSettings.cropTransformation)

    // Memory budget in bytes used to decide how many tile rows a full RGBA copy of the image
    // needs.
    val maxLineCount: Long = MemoryUtils.getFreeMemory() / 5

    val max = GlTexture.maxTextureSize
    // Upper bound for a tile side, e.g. max 4096 gives floor(sqrt(8388608)) = 2896, halved to
    // 1448.
    val max2 = floor(sqrt(max * max / 2.0)) / 2.0

    quality = photoEditorSaveSettings.jpegQuality

    // Setup Image Dimension
    if (transformSettings.resolveAspect().isFixed) {
      imageWidth = transformSettings.resolveAspect().getAspectWidth()
      imageHeight = transformSettings.resolveAspect().getAspectHeight()
      // Crop-space units per output pixel, e.g. a 2000-wide crop exported at an aspect width of
      // 1000 gives 2.0.
      previewScale = MathUtils.roundToInt(cropRect.width).toFloat() / imageWidth
    } else {
      imageWidth = MathUtils.roundToInt(cropRect.width)
      imageHeight = MathUtils.roundToInt(cropRect.height)
      previewScale = 1f
    }

    // calculate chunkCount count
    singleChunk = imageWidth < 64 || imageHeight < 64
    if (singleChunk) {
      columnCount = 1
      rowCount = 1
      chunkWidth = imageWidth
      chunkHeight = imageHeight
    } else {
      // Columns keep each tile under max2 wide and rows keep the tile height within the memory
      // budget; both have a minimum of 3. E.g. 4000x3000 with a budget of 10,000,000 gives
      // 48,000,000/10,000,000, rounded up to 5 rows, and a chunkHeight of 600.
      columnCount = RangeUtils.coerceAtLeast(ceil(imageWidth / max2).toInt(), 3)
      rowCount = RangeUtils.coerceAtLeast(ceil((imageWidth * imageHeight * 4.0) / maxLineCount).toInt(), 3)
      chunkHeight = ceil(imageHeight.toFloat() / rowCount).toInt()

      // chunkWidth is the same in both branches; only the rounding of chunkHeight differs, to
      // multiples of 8 here (601 becomes 608) and of 64 otherwise.
      if (imageWidth % 8 == 0) {
        chunkWidth = ceil(imageWidth.toFloat() / columnCount).toInt()
        chunkHeight += (8 - chunkHeight % 8) % 8
      } else {
        chunkWidth = ceil(imageWidth.toFloat() / columnCount).toInt()
        // round the chunk height up to a multiple of 64
        chunkHeight += (64 - chunkHeight % 64) % 64
        // Rounding up to 64 can push a tile past max2, so it steps back one block; e.g. 600
        // becomes 640, which stays if max2 is 1448.
        if (chunkHeight > max2)
          chunkHeight -= 64
        if (chunkHeight * rowCount != imageHeight)
          // Taller tiles can cover the image in fewer rows, e.g. ceil(3000/640) = 5.
          rowCount = ceil(imageHeight.toFloat() / chunkHeight).toInt()
      }
    }

    // Used by processChunk for progress and to detect the last tile.
    chunkCount = rowCount * columnCount


    if (!singleChunk) {
      // Touching the lazy property loads the library before writeHeader, the first external call.
      lazyLoadNativeLib // Execute load lib: only the chunked writer calls it

      @Suppress("DEPRECATION")
      val ramChunk = kotlin.io.createTempFile()

      FileOutputStream(ramChunk).use {
        writeHeader(it,
          buffer,
          imageWidth,
          imageHeight,
          chunkWidth,
          chunkHeight,
          quality)
      }
      FileInputStream(ramChunk).use { instream ->
        val tag = photoEditorSaveSettings.exifMode
        tag[Exify.TAG.ORIENTATION] = 1.toShort()

        val tempOut = UriStreams.openOutputStream2(saveState.outputUri!!)
        // Without an output stream, later chunk writes go to a sink that discards them; the early
        // return skips the delete further down, so the file is deleted here.
        if (tempOut == null) {
          this.outputStream = object : OutputStream() {
            override fun write(b: Int) {}
          }
          ramChunk.delete()
          return
        }

        this.outputStream = tempOut

        Decoder.getInputStream(loadSettings.source).use {
          tag.write(it, instream, outputStream, false)
        }
        loadSettings.source?.let { UriHelper.dispose(it) }
      }
      ramChunk.delete()
    } else {
      @Suppress("DEPRECATION")
      tempFile = kotlin.io.createTempFile()
      outputStream = FileOutputStream(tempFile)
    }
  }

  /**
   * Tiles are visited row by row: with 3 columns, step 4 is x = 1, y = 1.
   */
  override fun processChunk(iterationStep: Int): AbstractRoxSaver.ProcessResult {
    val x = iterationStep % columnCount
    val y = iterationStep / columnCount

    // These locals shadow the fields and are in crop-rect units; the fields stay in output pixels
    // and are used for GPU sizes below.
    val chunkWidth = chunkWidth * previewScale
    val chunkHeight = chunkHeight * previewScale

    val left = cropRect.left + chunkWidth * x
    val top = cropRect.top + chunkHeight * y
    val right = chunkWidth + left
    val bottom = chunkHeight + top

    val rect = MultiRect.obtainFromFloats(left, top, right, bottom)

    val chunkToProcess = requestTile(rect, previewScale)

    // The outline is drawn before the null check, so the preview marks the tile even while no tile
    // is available yet.
    previewChunkRect.apply {
      rect.reapplyBounds()
      draw(rect, null, cropRect)
    }
    rect.recycle()

    // Without a tile nothing is written and progress is not advanced.
    if (chunkToProcess == null) return AbstractRoxSaver.ProcessResult.INIT_PHASE

    // The whole image is one tile, so it is compressed directly and the export ends after this
    // step.
    if (singleChunk) {
      prepareTexture.attach(chunkToProcess, imageWidth, imageHeight)
      val out = prepareTexture.toBitmap()
      out.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
      return AbstractRoxSaver.ProcessResult.DONE
    }


    prepareTexture.apply {
      // Uses the output-pixel fields, not the scaled locals.
      setSize(this@RoxSaverJPEG.chunkHeight,
        this@RoxSaverJPEG.chunkWidth) // width and height are swapped
      // Failures are only printed; deactivate in finally leaves the framebuffer unbound, and the
      // read-back below still runs.
      try {
        activate(true, 0)
        colorShiftGlProgram.useProgram()
        colorShiftGlProgram.setTexture(chunkToProcess)
        colorShiftGlProgram.blitToViewPort()

      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        deactivate()
      }

    }

    previewTexture.apply {
      // The tile is also drawn at stage size so the preview shows export progress.
      setSize(showState.stageWidth, showState.stageHeight)

      try {
        activate(false, 0)
        previewChunkRect.enable(shapeDraw)
        shapeDraw.setTexture(chunkToProcess)
        previewChunkRect.execute()
        previewChunkRect.disable()

      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        deactivate()
      }
    }

    // Reports tiles completed out of chunkCount, counting this one.
    progressState.updateProgress(0, chunkCount, iterationStep + 1)

    updatePreviewTexture(previewTexture)

    // read the rendered chunk back from the frame buffer
    prepareTexture.apply {
      // deactivate unbound this framebuffer, so it is bound again for the native read; glFinish
      // makes sure rendering has completed before the pixels are read.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
      viewport.set(width, height)
      GLES20.glFinish()
      readChunkInSwappedOrder(outputStream, buffer)
      GlHelper.checkGlError()
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
      viewport.restore()
    }

    // The last index in row-major order ends the export.
    return if (iterationStep >= chunkCount - 1)
      AbstractRoxSaver.ProcessResult.DONE
    else
      AbstractRoxSaver.ProcessResult.PROCESSING
  }

  /**
   * Native writers from the library loaded by lazyLoadNativeLib; readChunkInSwappedOrder is called
   * while prepareTexture's framebuffer is bound.
   */
  private external fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray): Unit

  private external fun writeEOF(outputStream: OutputStream, buffer: ByteArray): Unit

  private external fun writeHeader(outputStream: OutputStream,
                                  buffer: ByteArray,
                                  imageWidth: Int, imageHeight: Int, chunkWidth: Int, chunkHeight: Int, quality: Int): Unit

  companion object {
    /**
     * The library is loaded once per process. startExport touches it before the chunked writer's first external call
     * (a single chunk is compressed by Bitmap.compress and needs none).
     */
    private val lazyLoadNativeLib by lazy {
      System.loadLibrary("native-jpeg")
    }
  }

}
