/*
 * A trim slider that edits the start and end times of the currently selected sprite layer instead
 * of the video trim, keeping both inside the video's clamped trim range. The init block replaces
 * the base slider's getter and setter lambdas so that reads and writes go to the sprite layer, the
 * trim settings and the playback state. When no sprite layer is selected, the getters fall back to
 * the trim bounds and the setters change nothing.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.RangeUtils

open class TrimSpriteSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TrimSlider(context, attrs, defStyleAttr, 0) {

    private val layerSettings: LayerListSettings by lazy {
        stateHandler.getStateModel(LayerListSettings::class.java)
    }
    private val trimSettings: TrimSettings by lazy {
        stateHandler.getStateModel(TrimSettings::class.java)
    }
    private val videoState: VideoState by lazy {
        stateHandler.getStateModel(VideoState::class.java)
    }

    /**
     * Read again on each access, so it follows selection changes, and null whenever the selected
     * layer is not a sprite.
     */
    private val spriteTrimSettings: SpriteLayerSettings?
        get() = layerSettings.selectedLayer as? SpriteLayerSettings

    init {
        checkLimits = false
        advancedInformationMode = false
        drawInsideSelectedArea = true
        drawOutsideSelectedArea = true
        showVideoThumbnails = false

        // The visible window is exactly the trimmed part of the video.
        minVisibleTimeInNano = trimSettings.clampedStartTime
        maxVisibleTimeInNano = trimSettings.clampedEndTime

        getStartTimeInNanoseconds = {
            (spriteTrimSettings?.startTimeInNano ?: 0L).coerceAtLeast(trimSettings.clampedStartTime)
        }

        // The upper bound is the sprite end minus 1e9 ns, but not below 0 and not past the trim
        // end; with end at 5 s, a drag to 4.8 s stores 4 s.
        setStartTimeInNanoseconds = { seekTo ->
            spriteTrimSettings?.let { spriteTrimSettings ->
                // Keep the sprite at least one second long.
                spriteTrimSettings.startTimeInNano = RangeUtils.clamp(
                    seekTo - singleFrameDuration + 1,
                    trimSettings.clampedStartTime,
                    trimSettings.clampedEndTime.coerceAtMost(
                        (endTimeInNanoseconds - 1000000000L).coerceAtLeast(0L)
                    )
                )
            }
        }

        getCurrentTimeInNanoseconds = {
            videoState.playbackTime
        }

        // Returns the clamped request, not the frame-aligned seek target.
        setCurrentTimeInNanoseconds = { seekTo ->
            val useSeek = RangeUtils.clamp(seekTo, trimSettings.clampedStartTime, trimSettings.clampedEndTime)
            // Seek to the last nanosecond of the frame at the requested time.
            videoState.seekTo((selectedVideo?.alignToFrame(useSeek) ?: useSeek) + singleFrameDuration - 1)
            useSeek
        }

        // A negative end means no end was set, so the sprite runs to the trim end.
        getEndTimeInNanoseconds = {
            val endTime = spriteTrimSettings?.endTimeInNano ?: -1L
            if (endTime < 0) trimSettings.clampedEndTime
            else endTime.coerceAtMost(trimSettings.clampedEndTime)
        }

        // The start is shifted so that the duration survives: with trim 0–10 s, duration 3 s and
        // start 9 s, the stored range becomes 7–10 s.
        setStartAndDuration = { startTime, duration ->
            spriteTrimSettings?.let { spriteTrimSettings ->
                val useSeek = RangeUtils.clamp(
                    startTime,
                    trimSettings.clampedStartTime,
                    trimSettings.clampedEndTime - duration
                )
                spriteTrimSettings.startTimeInNano = useSeek
                spriteTrimSettings.endTimeInNano = useSeek + duration
            }
            Unit
        }

        // The lower bound is the later of the trim start and the slider's current start, so the
        // end cannot pass before the start.
        setEndTimeInNanoseconds = { newEndTime ->
            spriteTrimSettings?.let { spriteTrimSettings ->
                spriteTrimSettings.endTimeInNano = RangeUtils.clamp(
                    newEndTime,
                    trimSettings.clampedStartTime.coerceAtLeast(startTimeInNanoseconds),
                    trimSettings.clampedEndTime
                )
            }
            Unit
        }

        onSeekDone = { dragThumb ->
            spriteTrimSettings?.let { spriteTrimSettings ->
                if (dragThumb == TrimSlider.DraggedThump.END) {
                    // After the END thumb is released, the preview seeks one nanosecond before the
                    // sprite's end.
                    videoState.seekTo(spriteTrimSettings.endTimeInNano - 1)
                }
            }
            Unit
        }
    }

    /**
     * Labels count from the trim start: with trim start 2 s, a time of 5 s shows as 3 s.
     */
    override fun format(timeInNanoseconds: Long): String =
        super.format(timeInNanoseconds - trimSettings.clampedStartTime)

}
