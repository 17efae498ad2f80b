package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ip.MathUtils
import java.util.concurrent.TimeUnit
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.TimeConverter
import ly.img.android.pesdk.utils.clamp

/**
 * Contains trim settings
 *
 * **Includes the following Statemanager keys**:
 *
 * **MUTE_STATE** `Boolean` Is the video muted or not
 */
open class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Defines when the editor displays the trim section.
     */
    var forceTrimMode: ForceTrim by ValueDelegate(
        ForceTrim.SILENT,
        ForceTrim::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        Feature.TRIM,
        null,
        null,
        null,
        null
    )
        /**
         * Readable from outside, but only this class can assign it.
         */
        private set

    enum class ForceTrim {
        ALWAYS,
        SILENT,
        IF_NEEDED
    }

    /**
     * Define if the audio of the video should be muted or not
     *
     * Changing this flag will change the state with the key "TrimSettings.MUTE_STATE"
     */
    var isMuted: Boolean by ValueDelegate(
        false,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf("TrimSettings.MUTE_STATE"),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * If set, a new end time is not clamped to the trim length limits and
     * a new start time is not clamped to the end time.
     */
    private var allowEndFrameShiftingValue: Boolean by ValueDelegate(
        false,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf("TrimSettings.MUTE_STATE"),
        null,
        null,
        null,
        null,
        null
    )

    /**
     * The raw start time of the trim section in nanoseconds.
     *
     * @see clampedStartTime
     * @see setTrimRange
     */
    private var startTimeValue: Long by ValueDelegate(
        0L,
        Long::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf("TrimSettings.START_TIME"),
        Feature.TRIM,
        null,
        null,
        null,
        null
    )

    /**
     * The raw end time of the trim section in nanoseconds, -1 if not set.
     *
     * @see clampedEndTime
     * @see setTrimEndTime
     */
    private var endTimeValue: Long by ValueDelegate(
        -1L,
        Long::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf("TrimSettings.END_TIME"),
        Feature.TRIM,
        null,
        null,
        null,
        null
    )

    /**
     * The minimum length of the trim section.
     */
    private var minimalVideoLengthValue: Long by ValueDelegate(
        500000000L,
        Long::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        false,
        arrayOf("TrimSettings.MIN_TIME"),
        Feature.TRIM,
        null,
        null,
        null,
        null
    )

    /**
     * The maximum length of the trim section, -1 if not set.
     */
    private var maximumVideoLengthInNanosecondsValue: Long by ValueDelegate(
        -1L,
        Long::class.javaObjectType,
        RevertStrategy.PRIMITIVE,
        false,
        arrayOf("TrimSettings.MAX_TIME"),
        Feature.TRIM,
        null,
        null,
        null,
        null
    )

    /**
     * In nanoseconds, taken from VideoState; it is -1 when no video is loaded.
     */
    val videoDuration: Long
        get() = getStateByKClass(VideoState::class).duration

    /**
     * The maximum length of the trim section.
     * If it is not set, the video duration is used.
     * If the value is smaller than the minimal length, the minimal length is used.
     * Also if the value is greater than the video duration the duration of the video is used.
     */
    val effectiveMaximumLength: Long
        get() = maximumVideoLengthInNanosecondsValue
            .takeIf { it > 0 }
            ?.clamp(minimalVideoLengthValue, videoDuration)
            ?: videoDuration

    val minimumTrimLength: Long
        get() = minimalVideoLengthValue

    val clampedEndTime: Long
        get() {
            // A duration of -1, 0 or 1 counts as unknown, so the upper bounds below fall back to
            // start plus the length limits.
            val videoDuration = videoDuration.takeIf { it > 1L } ?: Long.MAX_VALUE

            val startTime = startTimeValue

            var endTime = endTimeValue
            // An end of 0 or below means "not set", and the full video duration is used instead.
            // When a maximum length is set, this getter also stores that end through
            // setTrimEndTime, so reading it can change state.
            if (endTime <= 0L) {
                // If not set will set it to end
                endTime = this.videoDuration
                if (maximumVideoLengthInNanosecondsValue != -1L) {
                    setTrimEndTime(endTime)
                }
            }

            // Example: start 2 s, minimum 0.5 s, maximum 10 s and duration 8 s keep the end within
            // [2.5 s, 8 s].
            return endTime.clamp(
                MathUtils.min(startTime + minimumTrimLength, videoDuration),
                MathUtils.min(startTime + effectiveMaximumLength, videoDuration)
            )
        }

    /**
     * Falls back to the video duration when the clamped end is 0 or below.
     */
    val trimEndTime
        get() = clampedEndTime.takeIf { it > 0L } ?: videoDuration

    /**
     * Clamp the end time of the trim range so it is in a valid range.
     */
    fun setTrimEndTime(value: Long) {
        // A value of 0 or below is stored as is and marks the end as not set. The comparison skips
        // a write when nothing changes.
        if (value <= 0L) {
            if (endTimeValue != value) {
                endTimeValue = value
            }
        } else if (allowEndFrameShiftingValue) {
            /*
             * If we change the end time we might need to change the start time to keep a valid range.
             */
            val oneValidStartTime = clampedStartTime
            // The start is pinned to a value that is valid for the current end before the new end
            // is stored. The new end itself is not clamped.
            startTimeValue = oneValidStartTime
            endTimeValue = value
        } else {
            val startTime = startTimeValue
            // Only a negative (unknown) duration removes the upper bound here.
            val videoDuration = videoDuration.takeIf { it >= 0 } ?: Long.MAX_VALUE

            val endTime = value.clamp(
                MathUtils.min(startTime + minimumTrimLength, videoDuration),
                MathUtils.min(startTime + effectiveMaximumLength, videoDuration)
            )

            endTimeValue = endTime
        }
    }

    val clampedStartTime: Long
        get() {
            // The start depends on the clamped end, so the end is resolved first. Example: end 8
            // s, minimum 0.5 s and maximum 3 s keep the start within [5 s, 7.5 s]. Both bounds are
            // floored at 0.
            val endTime = clampedEndTime

            return startTimeValue.clamp(
                MathUtils.max(endTime - effectiveMaximumLength, 0L),
                MathUtils.max(endTime - minimumTrimLength, 0L)
            )
        }
    val trimDuration: Long
        get() = trimEndTime - clampedStartTime

    fun setClampedStartTime(value: Long) {
        startTimeValue =
            if (allowEndFrameShiftingValue) value
            else {
                val endTime = clampedEndTime

                value.clamp(
                    MathUtils.max(endTime - effectiveMaximumLength, 0L),
                    MathUtils.max(endTime - minimumTrimLength, 0L)
                )
            }
    }

    /**
     * Set the trim range to the given settings;
     * @param starTime the new start time
     * @param duration the new duration
     * @param unit of the given values
     */
    fun setTrimRange(starTime: Long, duration: Long, unit: TimeUnit) {
        val oneStartTime = TimeConverter.convert(starTime, unit, TimeUnit.NANOSECONDS)
        val oneDuration = TimeConverter.convert(duration, unit, TimeUnit.NANOSECONDS)

        // The start is pulled back so that start plus duration does not pass the video end.
        // Example: a 10 s video, start 9 s and duration 3 s give start 7 s and end 10 s.
        val newStartTime = MathUtils.min(oneStartTime, videoDuration - oneDuration)
        startTimeValue = newStartTime
        // The start is stored first because setTrimEndTime clamps the end against the stored
        // start.
        setTrimEndTime(newStartTime + oneDuration)
    }

    override fun reset() {
        super.reset()
        // The raw trim values are reset only when the TRIM feature is available.
        if (isFeatureUnlocked(Feature.TRIM)) {
            startTimeValue = 0L
            endTimeValue = -1L
        }
    }

    /**
     * A null feature counts as unlocked.
     */
    final override fun isFeatureUnlocked(feature: Feature?): Boolean = feature?.let { hasFeature(it) } ?: true

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel): TrimSettings = TrimSettings(source)

            override fun newArray(size: Int): Array<TrimSettings?> = arrayOfNulls(size)
        }
    }
}
