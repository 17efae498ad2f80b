package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.PartChangeListener
import ly.img.android.pesdk.backend.model.VideoClip
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.PlaybackTimer

/**
 * State to control video playback
 */
open class VideoState : ImglyState(), PartChangeListener {
    /**
     * The duration of the video in nanoseconds.
     * The duration will be taken from the metadata of the video.
     * If there is no video it will return -1.
     *
     * The value will be cached until the video part is cleared.
     */
    var duration: Long = -1
        get() {
            // -1 marks the value as not loaded. While no source or format info is available, every
            // read repeats the lookup, because the result stays -1.
            if (field == -1L) {
                field = loadState.value.getVideoSource()
                        ?.fetchFormatInfo()
                        ?.durationInNano ?: -1
            }
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Current time of the video preview, measured in nanoseconds.
     *
     * It's not based on the trim range.
     */
    var presentationTime: Long = 0L
        set(value) {
            // Listeners are notified only on an actual change.
            if (field != value) {
                field = value
                notifyChanged(VIDEO_PRESENTATION_TIME)
            }
        }

    /**
     * Trimmed time of the global video playback timeline.
     *
     * Current presentation time plus start trim time.
     */
    val trimmedTime: Long
        get() = presentationTime + trimSettings.value.clampedStartTime


    /** Whether the preview is enabled */
    @Volatile
    var isPreviewEnabled: Boolean = true

    /**
     * Tells you if this state is in a seeking action.
     */
    var isSeeking = false
        private set

    /** Current time of the playback timer */
    val playbackTime: Long
        get() = playbackTimer.time

    /** Tells you if this state is in a trim seeking action */
    var isTrimSeeking = false
        private set

    /** The currently selected video clip */
    var videoClip: VideoClip? = null
        set(value) {
            // The old clip is unsubscribed first, so its changes no longer move the range.
            if (field != value) {
                field?.removeListener(this)
                field = value
                val clip = field
                if (clip != null) {
                    clip.addListener(this)
                    // Applies the new clip's range immediately instead of waiting for its first
                    // change.
                    onPartChanged(clip)
                    // Time restarts at 0 when the timer already has a duration, and at the clip
                    // start otherwise.
                    if (playbackTimer.hasDuration()) {
                        playbackTimer.changeTime(0L)
                    } else {
                        playbackTimer.changeTime(clip.startTime)
                    }
                } else {
                    // Without a clip, the preview range follows the trim settings again.
                    resetRange()
                    playbackTimer.changeTime(0)
                }
                notifyChanged(VIDEO_SELECTED)
            }
        }

    /**
     * Lazy, so the other states are looked up on first use rather than during construction.
     */
    private val loadState: Lazy<LoadState> = lazy { getState<LoadState>(LoadState::class.java) }
    private val trimSettings: Lazy<TrimSettings> = lazy { getState<TrimSettings>(TrimSettings::class.java) }
    private val playbackTimer = PlaybackTimer()

    /** True until the first frame is ready */
    var firstFrame = true
        private set
    private var stalled = false
    /**
     * If the current playback is playing or not
     */
    val isPlaying: Boolean
        get() = playing && !stalled

    private var playing = true
    private var seekTime = -1L

    /**
     * Call this when the Video Player is ready to show the first frame.
     */
    fun onVideoReady() {
        // Only the first call resets the preview time. VIDEO_READY is sent on every call.
        if (firstFrame) {
            updatePreviewTime(0)
            firstFrame = false
        }
        notifyChanged(VIDEO_READY)
    }

    protected fun clearPart() {
        // Setting -1 forces the duration to be read again from the source on the next access.
        // Clearing the clip also resets the range through its setter.
        duration = -1
        videoClip = null
    }

    protected fun resetPlayback() {
        updatePreviewTime(0)
        isPreviewEnabled = true
        presentationTime = 0
    }

    protected fun updateTrimRange() {
        // The trim range is applied only when no clip range is active, meaning rangeEnd is 0 or
        // below.
        if (rangeEnd <= 0) {
            playbackTimer.changeRange(trimSettings.value.clampedStartTime, trimSettings.value.clampedEndTime)
        }
    }
    /**
     * Time range for a video preview
     *
     * [rangeEnd] If negative value is set will be based on the source and trim settings.
     */
    private var rangeStart = 0L
    private var rangeEnd = 0L
    private fun setRange(min: Long, max: Long) {
        rangeStart = min
        rangeEnd = max
        playbackTimer.changeRange(min, max)
    }

    private fun resetRange() {
        rangeStart = 0L
        // -1 marks the range as following the trim settings, so updateTrimRange will update it
        // later.
        rangeEnd = -1L
        playbackTimer.changeRange(trimSettings.value.clampedStartTime, trimSettings.value.clampedEndTime)
    }

    /**
     * Takes over the range of the selected video clip when a part changes.
     */
    override fun onPartChanged(part: VideoClip) {
        // The passed part is ignored, and the range always comes from the currently selected clip.
        val clip = videoClip ?: return
        setRange(clip.startTime, clip.endTime)
    }

    /**
     * Changes the currentTime to the requested position.
     * Sends a notification REQUEST_SEEK
     *
     * @param timeInNS Video Time in Nanoseconds
     */
    fun seekTo(timeInNS: Long) {
        seekTime = timeInNS
        // The timer moves before REQUEST_SEEK is sent, so listeners already see the target in
        // playbackTime.
        playbackTimer.changeTime(seekTime)
        notifyChanged(REQUEST_SEEK)
    }

    private fun updatePlaybackTimer() {
        // The timer runs only while playing, not stalled and not seeking.
        if (isPlaying && !isSeeking) {
            playbackTimer.play()
        } else {
            playbackTimer.pause()
        }
    }

    /**
     * Starts to seek to the specified position.
     * Sends a notification SEEK_START
     *
     * @param pauseVideo stop the playback instead of only pausing the timer
     * @param isTrim is this a trim seeking action
     * @see stopSeek
     */
    open fun startSeek(pauseVideo: Boolean, isTrim: Boolean) {
        if (isPlaying) {
            // pauseVideo clears the playing flag and sends VIDEO_STOP. Otherwise only the timer
            // pauses, so stopSeek resumes playback.
            if (pauseVideo) {
                stopPlayback()
            } else {
                playbackTimer.pause()
            }
        }
        isSeeking = true
        this.isTrimSeeking = isTrim
        notifyChanged(SEEK_START)
    }

    /**
     * Starts video playback.
     * Sends a notification VIDEO_START
     *
     * @see startSeek
     * @see stopSeek
     */
    open fun startPlayback() {
        playing = true
        updatePlaybackTimer()
        notifyChanged(VIDEO_START)
    }

    /**
     * Stops video seek action.
     * Sends a notification SEEK_STOP
     *
     * @see startSeek
     * @see startPlayback
     * @see stopPlayback
     */
    open fun stopSeek() {
        // Both flags are cleared before updatePlaybackTimer so that the timer can resume.
        isSeeking = false
        isTrimSeeking = false
        updatePlaybackTimer()
        notifyChanged(SEEK_STOP)
    }

    /**
     * Stops video playback action.
     * Sends a notification VIDEO_STOP
     *
     * @see startSeek
     * @see startPlayback
     * @see stopSeek
     */
    open fun stopPlayback() {
        playing = false
        updatePlaybackTimer()
        notifyChanged(VIDEO_STOP)
    }

    /**
     * Updates the timer for the playback time position
     *
     * @param time current time position in nanoseconds
     */
    fun updatePreviewTime(time: Long, playing: Boolean = isPlaying) {
        // The default argument reads isPlaying at call time. While not playing, the time is set
        // directly.
        if (playing) {
            playbackTimer.autoUpdateTime(time)
        } else {
            playbackTimer.sTime = time
        }
    }

    /**
     * Requests the next frame.
     * Sends a notification REQUEST_NEXT_FRAME
     */
    open fun requestNextFrame() {
        notifyChanged(REQUEST_NEXT_FRAME)
    }

    companion object {
        /**
         * Event key which occurs when the presentation time changes.
         */
        const val VIDEO_PRESENTATION_TIME = "VideoState.PRESENTATION_TIME"

        /**
         * Event key which occurs when a video clip is selected.
         */
        const val VIDEO_SELECTED = "VideoState.VIDEO_SELECTED"

        /**
         * Event key which occurs when the video player is ready to show the first frame.
         */
        const val VIDEO_READY = "VideoState.VIDEO_READY"

        /**
         * Event key which occurs when the next frame is requested.
         */
        const val REQUEST_NEXT_FRAME = "VideoState.REQUEST_NEXT_FRAME"

        /**
         * Event key which occurs when a seek is requested.
         */
        const val REQUEST_SEEK = "VideoState.REQUEST_SEEK"

        /**
         * Event key which occurs when the seeking action starts.
         */
        const val SEEK_START = "VideoState.SEEK_START"

        /**
         * Event key which occurs when the seeking action stops.
         */
        const val SEEK_STOP = "VideoState.SEEK_STOP"

        /**
         * Event key which occurs when the video playback starts.
         */
        const val VIDEO_START = "VideoState.VIDEO_START"

        /**
         * Event key which occurs when the video playback stops.
         */
        const val VIDEO_STOP = "VideoState.VIDEO_STOP"
    }
}
