/*
 * Decodes the clips of a video composition into two alternating GL video textures and draws the
 * current clip's frame, fitted to the source size, into a framebuffer texture. doOperation is the
 * central path: in preview it picks the clip at the playback time, preloads the following clip
 * into the spare texture and seeks both; otherwise it follows a frame clock advanced by
 * onFrameAdvanced and onReset and reports hasNextFrame. The lifecycle callbacks, gated by active,
 * keep that clock and the audio player in step with VideoState. onOperatorReleased frees decoders
 * only, while onRelease frees the GL contexts.
 */
package ly.img.android.pesdk.backend.operator.videocomposition

import android.graphics.Color
import android.graphics.Matrix
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.VideoClip
import ly.img.android.pesdk.backend.model.VideoClip.Timing.toClipTime
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.TransformMatrix
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.OperationRequest
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ceilToNext
import kotlin.math.min

/**
 * An operation that can decode and compose video textures.
 */
open class RoxVideoCompositionOperation : RoxGlOperation() {
  private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) as LoadState }
  private val videoState by lazy { stateHandler.getStateModel(VideoState::class.java) as VideoState }
  private val trimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) as TrimSettings }
  private val editorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) as EditorShowState }
  private val editorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) as EditorSaveState }
  private val videoCompositionSettings by lazy { stateHandler.getStateModel(VideoCompositionSettings::class.java) as VideoCompositionSettings }
  private val saveSettings by lazy { stateHandler.getStateModel(SaveSettings::class.java) as SaveSettings }


  /**
   * The player is built only through create() in updateAudioState, and forceDestroy hands it to
   * release().
   */
  private val audioSourcePlayer = SingletonReference(createInstance = {
    AudioSourcePlayer(stateHandler, AudioCompositionPCMData(stateHandler), true, true)
  }, destroyInstance = { it.release() })

  /**
   * The player is created only on request during interactive, non-exporting playback with clips.
   * It is torn down when playback is blocked or there are no parts. Whatever player then exists is
   * used under the reference's read lock.
   */
  private fun updateAudioState(doCreate: Boolean = false) {
    val isShow = editorShowState.isPlaybackBlocked()
    val noClips = videoCompositionSettings.parts.isEmpty()
    if (doCreate && !isHeadlessRendered && !isExporting && !isShow && !noClips) {
      audioSourcePlayer.create()
    } else if (isShow || noClips) {
      audioSourcePlayer.forceDestroy()
    }
    val readLock = audioSourcePlayer.readLock
    readLock.lock()
    try {
      val player = audioSourcePlayer.ifExists
      if (player != null) {
        // Playing and not seeking starts the player only if it is idle, seeking pauses it, and any
        // other state stops it.
        if (videoState.isPlaying && !videoState.isSeeking && !isExporting) {
          if (!player.isPlaying) {
            player.play()
          }
        } else if (videoState.isSeeking) {
          player.pause()
        } else {
          player.stop()
        }
      }
    } finally {
      readLock.unlock()
    }
  }

  /**
   * Set by doOperation once a clip is found and cleared when there are no parts; the playback
   * callbacks ignore events while it is false.
   */
  private var active = false


  private val isExporting get() = editorSaveState.isExporting

  /**
   * Frame clock relative to the trim start; frameCounter is the index of the next frame to time.
   */
  private var frameTimeNanos: Long = 0L
  private var frameCounter = 0

  /**
   * Forces the non-preview branch of doOperation to reassign the current texture's source even
   * when the clip is unchanged.
   */
  private var needsReset = true

  /**
   * If the spare texture already holds this clip from preloading, the textures swap roles instead
   * of loading the clip again.
   */
  private fun setVideoSourceOf(videoSource: VideoClip) {
    if (currentTexture.videoSource != videoSource && nextTexture.videoSource == videoSource) {
      setCurrentTextureIndex(currentTextureIndex + 1)
    }

    if (currentTexture.videoSource != videoSource) {
      currentTexture.videoSource = videoSource
    }
  }

  open override fun glSetup(): Boolean {
    val glSetup = super.glSetup()
    frameTimeNanos = 0L
    frameCounter = VideoSource.durationInNanoToFrame(frameTimeNanos, frameRate)
    hasNextFrame = true
    updateAudioState(true)
    return glSetup
  }

  inner class VideoPartTexture : GlVideoTexture() {
    init {
      setFilter(9729)
    }

    var videoSource: VideoClip? = null
      set(value) {
        field = value
        if (value != null) {
          setSource(value.videoSource)
        }
      }
  }

  /**
   * Frees only the decoders; the GL contexts are released in onRelease.
   */
  override fun onOperatorReleased() {
    if (needSetup) {
      return
    }
    audioSourcePlayer.forceDestroy()
    currentTexture.releaseDecoder()
    nextTexture.releaseDecoder()
  }

  override fun onRelease() {
    super.onRelease()
    audioSourcePlayer.forceDestroy()
    currentTexture.releaseGlContext()
    nextTexture.releaseGlContext()
    needsReset = true
  }

  private var preloadedVideoSource: VideoClip? = null
  private var currentVideoSource: VideoClip? = null
  private var requestedTimeNanos: Long = 0L

  /**
   * When exporting, the trim start plus the frame clock: a 2 s trim start and a frameTimeNanos of
   * 0.5 s give 2,500,000,000 ns.
   */
  private val playbackTimeNanos: Long
    get() = if (isExporting) {
      frameTimeNanos + trimSettings.clampedStartTime
    } else {
      videoState.playbackTime
    }

  /**
   * Returns 1.0 unless the save settings are video settings. The export frame rate wins unless it
   * is -1, then the source's own rate, then 60.
   */
  private val frameRate: Double
    get() {
      val settings = saveSettings as? VideoEditorSaveSettings ?: return 1.0
      val rate = settings.exportFrameRate
      return if (rate != -1) {
        rate.toDouble()
      } else {
        loadState.getVideoSource()?.fetchFormatInfo()?.frameRate ?: 60.0
      }
    }

  private var currentTextureIndex = 0
  /**
   * The index is -1 without parts; otherwise "and 1" wraps it, so 1 + 1 = 2 becomes slot 0.
   */
  private fun setCurrentTextureIndex(value: Int) {
    currentTextureIndex = if (videoCompositionSettings.parts.isEmpty()) {
      -1
    } else value and 1
  }

  open fun onPause() {
    updateAudioState()
  }

  open fun onSeekFinished() {
    if (active && !isExporting) {
      // Reassigning the same clip runs the setter again, which calls setSource on it anew.
      currentTexture.videoSource = currentTexture.videoSource
      updateAudioState()
    }
  }

  open fun onPlay() {
    if (active && !editorShowState.isPlaybackBlocked()) {
      needsReset = false
      hasNextFrame = true
      flagAsDirty()
    }
  }

  open fun onFrameAdvanced() {
    if (!active) return
    // The first call times frame 0, then counts up to 1 for the next call.
    frameTimeNanos = VideoSource.framesDurationInNano(frameCounter++, frameRate)
    flagAsDirty()
  }

  open fun onReset() {
    if (!active) return
    frameCounter = 0
    frameTimeNanos = 0L
    needsReset = true
    flagAsDirty()
  }

  open fun onStart() {
    updateAudioState(true)
    if (active && !isExporting) {
      videoState.seekTo(0L)
    }
  }

  /** False once the composition has no frame after the current one. */
  var hasNextFrame = true
    private set

  /**
   * Ensures onVideoReady and onSourcePreloaded fire only once, until resetLoadPending clears the
   * flag.
   */
  private var loadPending = false

  fun resetLoadPending() {
    loadPending = false
  }

  override fun doOperation(requested: OperationRequest): GlTexture? {
    if (videoCompositionSettings.parts.isEmpty()) {
      active = false
      return null
    }

    if (!loadPending && currentTexture.isFrameAvailable()) {
      loadPending = true
      videoState.onVideoReady()
      loadState.onSourcePreloaded()
    }

    if (requested.isPreviewMode) {
      active = true
      // A clip set on VideoState overrides the time lookup. Without it, the looping part at seekTo
      // is current, and the part one step later is next, or the current one if there is none.
      var nextVideoSource: VideoClip? = videoState.videoClip
      val seekTo = playbackTimeNanos.ceilToNext(1000L)
      val currentVideoSource: VideoClip = nextVideoSource ?: videoCompositionSettings.getPart(seekTo, loop = true) ?: return null
      nextVideoSource = nextVideoSource ?: videoCompositionSettings.getPart(seekTo, 1, true) ?: currentVideoSource

      requestedTimeNanos = seekTo
      if (currentVideoSource != this.currentVideoSource) {
        setVideoSourceOf(currentVideoSource)
        this.currentVideoSource = currentVideoSource
      }

      // Preloads only when the next clip differs and was not already preloaded, seeking it to the
      // trim start in clip time but never past its end.
      if (currentVideoSource != nextVideoSource && nextVideoSource != preloadedVideoSource) {
        if (nextTexture.videoSource != nextVideoSource) {
          nextTexture.videoSource = nextVideoSource
        }
        nextTexture.seekTo(
          min(nextVideoSource.getEndTimeNanos(), nextVideoSource.toClipTime(trimStartNanos)),
          false
        )
        this.preloadedVideoSource = nextVideoSource
      }

      val seekToR = currentVideoSource.toClipTime(seekTo)
      // The presentation time is relative to the trim start and snapped to a frame boundary.
      videoState.presentationTime = VideoSource.durationSnapToFrame(seekTo - trimStartNanos, frameRate)
      currentTexture.seekTo(seekToR, false)

    } else {
      val validSource = videoCompositionSettings.getPart(playbackTimeNanos)
      if (validSource != null) {
        active = true
        // A new clip or a pending reset reloads the source; otherwise frames continue on the
        // already open texture.
        if (validSource != currentVideoSource || needsReset) {
          needsReset = false
          currentTexture.videoSource = validSource
          this.currentVideoSource = validSource
        }

        val seek = validSource.toClipTime(playbackTimeNanos)
        val videoFrameChanged = currentTexture.updateFrame(seek - 1)
        // More frames remain while the decoder still yields a changed frame or further clips
        // follow this one.
        hasNextFrame = videoFrameChanged || !validSource.isLast
        videoState.presentationTime = frameTimeNanos
      } else {
        hasNextFrame = false
      }
    }

    resultTexture.changeSize(requested.width, requested.height)

    // With no decoded frame yet, the preview gets an empty frame instead of stale texture content.
    if (requested.isPreviewMode && !currentTexture.isFrameAvailable()) {
      with(resultTexture) {
        try {
          beginDraw(true, 0)
        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
          endDraw()
        }
      }
    } else {
      val sourceRect = MultiRect.obtainCopy(requested.region)
      val sourceMatrix = TransformMatrix.obtain()

      // At 90 or 270 degrees the texture's width and height are swapped before fitting.
      val rotated = currentTexture.getRotation() % 180 != 0

      val destinationRect = MultiRect.obtainEmpty()
      // The texture is fitted inside the source size. The matrix then maps the editor's image rect
      // onto that fitted rect and is applied to the requested region, giving the area of the
      // texture to draw.
      val contentRect = MultiRect.fitInside(
        destinationRect,
        loadState.getSourceSize().width.toDouble(),
        loadState.getSourceSize().height.toDouble(),
        (if (rotated) currentTexture.height else currentTexture.width).toDouble(),
        (if (rotated) currentTexture.width else currentTexture.height).toDouble(),
        false
      )

      sourceMatrix.setRectToRect(
        editorShowState.getImageRect(),
        contentRect,
        Matrix.ScaleToFit.CENTER
      )

      contentRect.recycle()
      sourceMatrix.mapRect(sourceRect)
      sourceMatrix.recycle()

      resultTexture.drawTexture(
        currentTexture, sourceRect, clearColor = Color.BLACK
      )
      sourceRect.recycle()
    }

    // Flagging dirty on every call keeps the operation re-rendering continuously.
    flagAsDirty()
    // A size of 1 or less in either dimension yields null, as with the initial 1x1 texture.
    return resultTexture.takeIf { it.width > 1 && it.height > 1 }
  }

  private val resultTexture: GlFrameBufferTexture by GlObject.Delegate {
    GlFrameBufferTexture(1, 1).also { it.setFilter(9729) }
  }

  // Two textures, so the next clip can be preloaded while the current one is shown.
  private val videoTextureBuffer: Array<VideoPartTexture> by GlObject.Delegate {
    Array(2) { VideoPartTexture() }
  }

  /**
   * The trim start applies only when VideoState selects no single clip; otherwise clip times start
   * at 0.
   */
  private val trimStartNanos: Long get() = if (videoState.videoClip == null) trimSettings.clampedStartTime else 0L

  private val currentTexture: VideoPartTexture get() = videoTextureBuffer[currentTextureIndex]
  /**
   * The spare slot is always the other of the two: index 0 gives 1, index 1 gives 0.
   */
  private val nextTexture: VideoPartTexture get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]

  override val estimatedMemoryConsumptionFactor = 1f
}
