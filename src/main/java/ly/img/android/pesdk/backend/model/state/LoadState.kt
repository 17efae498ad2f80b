package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This class handels the loading of sources into the editor
 */
open class LoadState : ImglyState() {
    /**
     * This enum specifies a bunch of states that are related to the image source
     */
    enum class SourceType {
        /**
         * Set as long as we sure noting about the source or on the way to load it
         */
        UNKNOWN,

        /**
         * Set if the source can not be decoded an is broken
         */
        BROKEN,

        /**
         * Set when we have loaded a valid image
         */
        IMAGE,

        /**
         * Set when we have loaded a valid video
         */
        VIDEO,

        /**
         * Motion photo (live photo) contains a video and a image.
         */
        MOTION_PHOTO
    }

    /**
     * Both sources are stored whatever the product; the getters below return only the one that
     * matches the product.
     */
    private var imageSource: ImageSource? = null
    private var videoSource: VideoSource? = null

    var sourceType: SourceType = SourceType.UNKNOWN
        private set

    private var infoScheduled = false

    /**
     * Returns the LoadSettings
     */
    private val settings: LoadSettings by lazy { getStateModel(LoadSettings::class.java) }

    /**
     * Both events can fire for one source: under PESDK or VESDK a BROKEN type is neither IMAGE nor
     * VIDEO, so it also counts as unsupported.
     */
    private fun notifyUnusable() {
        if (sourceType == SourceType.BROKEN) {
            dispatchEvent(SOURCE_IS_BROKEN)
        }
        if (isSourceUnsupported()) {
            dispatchEvent(SOURCE_IS_UNSUPPORTED)
        }
    }

    /**
     * Returns true if the source type is known
     */
    open fun isSourceKnown(): Boolean {
        return sourceType != SourceType.UNKNOWN
    }

    /**
     * Returns true if the source is broken
     */
    open fun isBroken() = sourceType == SourceType.BROKEN

    /**
     * Returns true if the product of LoadState is vesdk and format isn't video, OR
     * the product of LoadState is pesdk and format isn't image.
     */
    fun isSourceUnsupported(): Boolean {
        // Any type other than the product's own counts as unsupported, including UNKNOWN, BROKEN
        // and MOTION_PHOTO.
        return getProduct() == IMGLYProduct.PESDK && sourceType != SourceType.IMAGE
            || getProduct() == IMGLYProduct.VESDK && sourceType != SourceType.VIDEO
    }


    /**
     * Tries to load the source and generates a ImageSource or VideoSource.
     */
    open fun loadSource() {
        val uri = settings.source
        // No source set: marked BROKEN and returns before SOURCE_IS_READY and the broken or
        // unsupported events are dispatched.
        if (uri == null) {
            sourceType = SourceType.BROKEN
            infoScheduled = false
            return
        }
        sourceType = SourceType.UNKNOWN
        this.imageSource = null
        val imageSource = ImageSource.create(uri)
        if (imageSource.isSupportedImage()) {
            this.imageSource = imageSource
            sourceType = SourceType.IMAGE
        }
        // Goes through getImageSource, so under VESDK the video probe still runs after an image
        // was decoded, and a valid video turns IMAGE into VIDEO.
        if (getImageSource() == null) {
            val videoSource = VideoSource.create(uri)
            if (videoSource.fetchFormatInfo() != null) {
                this.videoSource = videoSource
                sourceType = SourceType.VIDEO
            }
            this.videoSource = videoSource
        }
        // Cleared here so a later scheduleSourceInfo call can start a new task.
        infoScheduled = false
        // Neither probe succeeded.
        if (sourceType == SourceType.UNKNOWN) {
            sourceType = SourceType.BROKEN
        }

        // Sent for broken sources too; the broken and unsupported events follow right after.
        dispatchEvent(SOURCE_IS_READY)

        notifyUnusable()
    }

    /**
     * Sets up and starts a SourceInfoTask once the editor show state is ready, if none was started yet.
     *
     * @param editorShowState This is the current show state of the editor
     */
    protected open fun scheduleSourceInfo(editorShowState: EditorShowState) {
        // Keeps a second task from starting until loadSource clears the flag.
        if (!editorShowState.isReadyToLoadSource() || infoScheduled) return
        infoScheduled = true

        val taskId = "ImageSourcePathLoad" + System.identityHashCode(null)

        SourceInfoTask(taskId, this).execute()
    }

    /**
     * Returns the image source or null if the product is not PESDK
     */
    fun getImageSource(): ImageSource? {
        return if (getProduct() == IMGLYProduct.PESDK) {
            imageSource
        } else {
            null
        }
    }

    /**
     * If imageSource was instantiated, returns its size. Otherwise,
     * if videoSource was instantiated, returns its size.
     * If none was instantiated, returns ImageSize.ZERO
     *
     * @see ImageSize
     */
    fun getSourceSize(): ImageSize {
        // Image size first, then the video's rotated size; ImageSize.ZERO when neither matches the
        // product, as for a BROKEN source.
        return getImageSource()?.size ?: getVideoSource()?.fetchFormatInfo()?.rotatedSize ?: ImageSize.ZERO
    }


    /**
     * Returns The Video source or null if the product is not VESDK
     */
    fun getVideoSource(): VideoSource? {
        return if (getProduct() == IMGLYProduct.VESDK) {
            videoSource
        } else {
            null
        }
    }

    /**
     * Dispatches that the source was preloaded.
     */
    fun onSourcePreloaded() {
        dispatchEvent(SOURCE_PRELOADED)
    }

    /**
     * Runs on its own thread, so loadSource and all its events are dispatched off the caller's
     * thread. SOURCE_INFO always comes last, even after the early BROKEN return.
     */
    private class SourceInfoTask(
        name: String,
        private val state: LoadState
    ) : ThreadUtils.NamedThread(name) {
        override fun run() {
            state.loadSource()
            state.dispatchEvent(SOURCE_INFO)
        }
    }

    companion object {
        /**
         * Called from [SourceInfoTask] when the job is finishing
         */
        const val SOURCE_INFO = "LoadState.SOURCE_INFO"

        /**
         * Called when the source is broken.
         */
        const val SOURCE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"

        /**
         * Called when the source is not supported.
         */
        const val SOURCE_IS_UNSUPPORTED = "LoadState.SOURCE_IS_UNSUPPORTED"

        /**
         * Called when the source is loaded.
         */
        const val SOURCE_IS_READY = "LoadState.IS_READY"

        /**
         * Called when the source was preloaded
         */
        const val SOURCE_PRELOADED = "LoadState.SOURCE_PRELOADED"
    }
}
