/*
 * Encodes OpenGL textures into a video file by drawing each frame into the encoder codec's input
 * surface. A NativeCodecEncoder drains that codec into a shared muxer, and unless export is muted
 * a CompositionAudioEncoder writes an AAC track to the same muxer. The constructor creates and
 * starts all of these. A caller then calls begin() to make the surface current, addFrame() per
 * frame, clear() to detach, and finish() to send end of stream and release encoders, muxer and
 * surface in that order.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.GLES20
import android.view.Surface
import codec.AndroidVideoCodecFactory
import math.MathUtils
import java.io.IOException
import programs.DefaultShapeDrawProgram
import ly.img.android.opengl.canvas.GlCanvas
import ly.img.android.opengl.canvas.GlViewport
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.CodecWrapper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.RemoteConfig

internal class NativeCompositionVideoEncoder constructor(
        private var stateHandler: StateHandler,
        private var outputFileUri: Uri,
        private var width: Int = 1280,
        private var height: Int = 720,
        private var frameRate: Int = 60,
        private var bitRate: Int,
        private var mimeType: String = MediaFormat.MIMETYPE_VIDEO_AVC,
        private var containerFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
        private var startAtNanosecond: Long,
        private var endAtNanosecond: Long,
        private var iFrameIntervalInSeconds: Int = 2,
        private var exportMuted: Boolean = false,
        private var allowMetaTagRotation: Boolean = true

) : VideoFrameEncoder {

    /**
     * Counts drawn frames; used only to derive a time when the caller passes a negative one.
     */
    private var frameCount = 0
    private var presentationTimeNanoseconds: Long = 0L
    private var stopped = false
    private var rotation: Int = 0

    private var glProgramShapeDraw by RemoteConfig { DefaultShapeDrawProgram() }
    private var viewport by RemoteConfig { GlViewport() }
    private var glShape by RemoteConfig { GlCanvas() }


    /**
     * AAC at 44,100 Hz, stereo, 128,000 bit/s; used only when audio is exported.
     */
    private val audioFormat: MediaFormat = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100)
        setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
        setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO)
        setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
    }

    private var muxer: MuxerWrapper = try {
        MuxerWrapper(outputFileUri, containerFormat)
    } catch (e: IOException) {
        throw RuntimeException("MediaMuxer creation failed", e)
    }

    private var inputSurface: EglInputSurface
    private var videoEncoder: NativeCodecEncoder

    private var audioEncoder: CompositionAudioEncoder? = null

    init {

        // The factory may pick a different size than requested, so width and height are taken from
        // its result.
        val encoder = AndroidVideoCodecFactory.createEncoder(width, height, bitRate, frameRate, iFrameIntervalInSeconds, mimeType, allowMetaTagRotation)
        val codec = encoder.codec

        // Set updated values
        width = encoder.width
        height = encoder.height

        // The viewport matches the encoder's size so each frame is drawn over the whole output.
        viewport.setViewport(0, 0, encoder.width, encoder.height)

        val inputSurfaceReference: Surface = codec.createInputSurface()
        inputSurface = EglInputSurface(inputSurfaceReference)

        // No copy source: frames arrive through the codec's input surface, so this encoder only
        // drains output into the muxer.
        videoEncoder = NativeCodecEncoder(muxer, codec, startAtNanosecond, endAtNanosecond)

        audioEncoder = if (!exportMuted) {
            val audioAdapter = CodecWrapper(audioFormat)
            CompositionAudioEncoder(stateHandler, muxer, audioAdapter, startAtNanosecond, endAtNanosecond)
        } else {
            null
        }

        rotation = encoder.rotation
        // The encoder's rotation goes into the container's orientation; addFrame draws rotated
        // whenever it isn't 0.
        muxer.setOrientation(rotation)
        videoEncoder.start()
        audioEncoder?.startEncoding()
    }

    /**
     * Must come before addFrame so the GL calls draw into the encoder's surface.
     */
    override fun begin() {
        inputSurface.makeCurrent()
        viewport.enableViewport()
    }

    override val encodedTime: Nothing
        get() = throw IllegalAccessException("Video Composition do not support fast trim.")

    /**
     * Video input is ended through the surface; with end of input signalled, videoEncoder.stop
     * then waits up to 1 s for the drain.
     */
    override fun finish() {
        videoEncoder.signalEndOfInput()
        audioEncoder?.signalEndOfInputStream()
        releaseEncoders()
    }

    override val isFastTrimMode: Boolean
        get() = stopped

    override fun addFrame(texture: GlTexture, presentationTimeNanoseconds: Long) {
        // Clear screen
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        this.presentationTimeNanoseconds = if (presentationTimeNanoseconds >= 0) {
            presentationTimeNanoseconds
        } else {
            // Without a given time, frames are spaced evenly: at 60 fps frame 3 gets 1,000,000,000
            // / 60 × 3 ≈ 50,000,000 ns.
            MathUtils.roundToLong(1_000_000_000L.toFloat() / frameRate * frameCount)
        }

        // Passes this frame's time to the audio encoder as its limit.
        audioEncoder?.setMaxPresentationTime(this.presentationTimeNanoseconds)

        if (rotation == 0) {
            glProgramShapeDraw.bind()
            glProgramShapeDraw.setTexture(texture)
            glProgramShapeDraw.blit()
        } else {
            // Draws a unit rect turned by the negative of the rotation.
            glShape.setShape(MultiRect.obtainFromInts(0, 0, 1, 1),
                    shapeWidth = 1, shapeHeight = 1,
                    shapeRotation = -rotation.toFloat())
            glShape.enable(glProgramShapeDraw)
            glProgramShapeDraw.setTexture(texture)
            glShape.draw()
            glShape.disable()
        }

        // Stamps the frame before swapBuffers hands it to the encoder.
        inputSurface.setPresentationTime(this.presentationTimeNanoseconds)

        frameCount++
        inputSurface.swapBuffers()
    }

    override fun clear() {
        inputSurface.detachCurrent()
        viewport.disableViewport()
    }

    private fun releaseEncoders() {
        // Encoders stop before the muxer so their pending samples are written first; the surface
        // is released last.
        videoEncoder.stop()
        audioEncoder?.requestStop()

        muxer.stop()

        inputSurface.release()
    }

    fun initGlObjects() {
        glProgramShapeDraw = DefaultShapeDrawProgram()
        viewport = GlViewport()
        glShape = GlCanvas()
    }

    companion object
}
