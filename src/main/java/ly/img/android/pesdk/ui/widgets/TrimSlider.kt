/*
 * A video trim timeline that draws a strip of frame thumbnails and lets the user drag a start
 * handle, an end handle or a playback cursor, or slide the whole selected range. The selected
 * times are stored either in a selected VideoClip or in the trim settings, through getter and
 * setter lambdas that callers may replace. Time and pixels are mapped by timePos, convert and
 * distanceToTime, which share minVisibleTimeInNano, timeViewOffset, timeViewZoom and
 * maxVisibleDurationInNano. A finger-down picks a DraggedThump and starts updateHandleLoop, which
 * reposts itself every frame until finger-up to auto-scroll and update the label and limit state;
 * finger-up ends the seek and animates the zoom back onto the selection. While drawing, thumbnails
 * come from a per-source cache guarded by a read-write lock, missing frames are requested from the
 * thumbnail generator, and its callback fills the cache and triggers a redraw.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import java.io.Closeable
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.VideoClip
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.views.abstracts.StateView
import ly.img.android.pesdk.utils.BitmapCache
import ly.img.android.pesdk.utils.BitmapUtils
import ly.img.android.pesdk.utils.ClassArrayUtils
import ly.img.android.pesdk.utils.CompositorSink
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.RangeUtils
import ly.img.android.pesdk.utils.ScreenEvent
import ly.img.android.pesdk.utils.TimeConverter
import ly.img.android.pesdk.utils.TimeUtils
import palette.PaletteColors
import res.StringResources
import res.ThemeConstants
import util.ThemeReader
import util.snapCount

/**
 * Thumbnails are drawn in draw, the handles are hit-tested in onTouchEvent, and the time values
 * are read and written through the overridable lambdas below.
 */
open class TrimSlider(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : StateView(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Passes 0 for both the style attribute and the style resource, so only the XML attributes and
     * the theme supply values.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    /**
     * Mutable process-wide defaults, read when each instance's theme-reader delegates are created,
     * so changing them affects only views built afterwards. Dimension defaults are in dp and are
     * multiplied by density per instance; the color defaults are resource ids resolved through the
     * context.
     */
    companion object {
        @JvmField
        var defaultShowTimeInMinLabel: Boolean = false
        @JvmField
        var defaultShowTimeInMaxLabel: Boolean = false
        @JvmField
        var defaultDisplayFrameInsteadOfFractionOfSecond: Boolean = false
        @JvmField
        var defaultTargetFrameImageAspect: Float = 150f / 440f
        @JvmField
        var defaultTimeLineOutsideAlpha: Float = 0.3f
        @JvmField
        var defaultTimeLineThumpPadding: Float = 4.0f
        @JvmField
        var defaultTimeLineThumbWidth: Float = 4f
        @JvmField
        var defaultTimeLineRangeCornerRadius: Float = 4f
        @JvmField
        var defaultTimeLineRangeThumbWidth: Float = 24f
        @JvmField
        var defaultTimeLineRangeBorderThickness: Float = 4f
        @JvmField
        var defaultTimeLineRangeThumbMarkWidth: Float = 8f
        @JvmField
        var defaultTimeLineRangeThumbMarkHeight: Float = 20f
        @JvmField
        var defaultTimeLineRangeThumbMarkThickness: Float = 2f
        @JvmField
        var defaultTimeLineRangeThumbTouchOffset: Float = 46f
        @JvmField
        var defaultAccelerationOffset: Float = 23f
        // Stored as Long here but converted to Int for limitReachedColorAnimationTime.
        @JvmField
        var defaultLimitReachedColorAnimationTime: Long = 500L

        @JvmField
        var defaultTimeLineThumbColorRes: Int = PaletteColors.timeLineThumb
        @JvmField
        var defaultTimeLineRangeThumbHasDefaultColorRes: Int = PaletteColors.rangeThumbDefault
        @JvmField
        var defaultTimeLineRangeThumbLimitReachedColorRes: Int = PaletteColors.rangeThumbLimitReached
        @JvmField
        var defaultTimeLineRangeThumbMarkLimitColorRes: Int = PaletteColors.rangeThumbMarkLimit
        @JvmField
        var defaultTimeLineRangeThumbColorRes: Int = PaletteColors.rangeThumb
        @JvmField
        var defaultTimeLineRangeThumbMarkColorRes: Int = PaletteColors.timeLineThumb
        @JvmField
        var defaultDurationTimeBackgroundColorRes: Int = PaletteColors.durationTimeBackground
        @JvmField
        var defaultDurationTimeTextColorRes: Int = PaletteColors.durationTimeText
        @JvmField
        var defaultTimeLineSelectedAreaColorRes: Int = PaletteColors.selectedArea

    }

    /**
     * SCROLL shifts the whole selection with its duration kept, START and END move one bound, and
     * TIME moves the playback cursor.
     */
    enum class DraggedThump {
        SCROLL,
        START,
        TIME,
        END,
    }

    /**
     * The delegated attributes below return their defaults until applyAttributes runs in the init
     * block that follows them.
     */
    val themeReader = ThemeReader(ThemeConstants.TrimSlider)

    var advancedInformationMode: Boolean by themeReader.booleanAttribute(false, ThemeConstants.TrimSlider_advancedInformationMode)

    var showTimeInMinLabel: Boolean by themeReader.booleanAttribute(defaultShowTimeInMinLabel, ThemeConstants.TrimSlider_showTimeInMinLabel)

    var showTimeInMaxLabel: Boolean by themeReader.booleanAttribute(defaultShowTimeInMaxLabel, ThemeConstants.TrimSlider_showTimeInMaxLabel)

    var targetFrameImageAspect: Float by themeReader.floatAttribute(defaultTargetFrameImageAspect, ThemeConstants.TrimSlider_targetFrameImageAspect)

    var timeLineOutsideAlpha: Float by themeReader.floatAttribute(defaultTimeLineOutsideAlpha, ThemeConstants.TrimSlider_timeLineOutsideAlpha)

    /**
     * Defaults are scaled by density into pixels; for example, 4 dp on a density-2.0 screen
     * becomes 8 px unless a theme attribute overrides it.
     */
    var timeLineThumpPadding: Float by themeReader.dimensionAttribute(defaultTimeLineThumpPadding * density, ThemeConstants.TrimSlider_timeLineThumpPadding)

    var timeLineThumbWidth: Float by themeReader.dimensionAttribute(defaultTimeLineThumbWidth * density, ThemeConstants.TrimSlider_timeLineThumbWidth)

    var timeLineRangeCornerRadius: Float by themeReader.dimensionAttribute(defaultTimeLineRangeCornerRadius * density, ThemeConstants.TrimSlider_timeLineRangeCornerRadius)

    var timeLineRangeThumbWidth: Float by themeReader.dimensionAttribute(defaultTimeLineRangeThumbWidth * density, ThemeConstants.TrimSlider_timeLineRangeThumbWidth)

    var timeLineRangeBorderThickness: Float by themeReader.dimensionAttribute(defaultTimeLineRangeBorderThickness * density, ThemeConstants.TrimSlider_timeLineRangeBorderThickness)

    var timeLineRangeThumbMarkWidth: Float by themeReader.dimensionAttribute(defaultTimeLineRangeThumbMarkWidth * density, ThemeConstants.TrimSlider_timeLineRangeThumbMarkWidth)

    var timeLineRangeThumbMarkHeight: Float by themeReader.dimensionAttribute(defaultTimeLineRangeThumbMarkHeight * density, ThemeConstants.TrimSlider_timeLineRangeThumbMarkHeight)

    var timeLineRangeThumbMarkThickness: Float by themeReader.dimensionAttribute(defaultTimeLineRangeThumbMarkThickness * density, ThemeConstants.TrimSlider_timeLineRangeThumbMarkThickness)

    /**
     * Minimum size in pixels that the handle and cursor hit areas are enlarged to in onTouchEvent
     * through setMinSize.
     */
    var timeLineRangeThumbTouchOffset: Float by themeReader.dimensionAttribute(defaultTimeLineRangeThumbTouchOffset * density, ThemeConstants.TrimSlider_timeLineRangeThumbTouchOffset)

    /**
     * Width of the zone just outside the span's left or right edge; past this zone a handle drag
     * produces a nonzero auto-scroll velocity.
     */
    var accelerationOffset: Float by themeReader.dimensionAttribute(defaultAccelerationOffset * density, ThemeConstants.TrimSlider_accelerationOffset)

    /**
     * Pixel margin kept between a dragged bound and the view edge when updateHandleLoop clamps
     * timeViewOffset during auto-scroll.
     */
    var rubberBandOffset: Float by themeReader.dimensionAttribute(density * 10f, ThemeConstants.TrimSlider_rubberBandOffset)


    var displayFrameInsteadOfFractionOfSecond: Boolean by themeReader.booleanAttribute(defaultDisplayFrameInsteadOfFractionOfSecond, ThemeConstants.TrimSlider_displayFrameInsteadOfFractionOfSecond)

    /**
     * Used both as the fade length in milliseconds and as the divisor in
     * limitReachedFractionValue.
     */
    var limitReachedColorAnimationTime: Int by themeReader.intAttribute(defaultLimitReachedColorAnimationTime.toInt(), ThemeConstants.TrimSlider_limitReachedColorAnimationTime)

    var timeLineThumbColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineThumbColorRes, null), ThemeConstants.TrimSlider_timeLineThumbColor)

    var timeLineRangeThumbHasDefaultColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineRangeThumbHasDefaultColorRes, null), ThemeConstants.TrimSlider_timeLineRangeThumbHasDefaultColor)

    var timeLineRangeThumbLimitReachedColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineRangeThumbLimitReachedColorRes, null), ThemeConstants.TrimSlider_timeLineRangeThumbLimitReachedColor)

    var timeLineRangeThumbMarkLimitColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineRangeThumbMarkLimitColorRes, null), ThemeConstants.TrimSlider_timeLineRangeThumbMarkLimitColor)

    var timeLineRangeThumbColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineRangeThumbColorRes, null), ThemeConstants.TrimSlider_timeLineRangeThumbColor)

    var timeLineRangeThumbMarkColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineRangeThumbMarkColorRes, null), ThemeConstants.TrimSlider_timeLineRangeThumbMarkColor)

    var durationTimeBackgroundColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultDurationTimeBackgroundColorRes, null), ThemeConstants.TrimSlider_durationTimeBackgroundColor)

    var durationTimeTextColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultDurationTimeTextColorRes, null), ThemeConstants.TrimSlider_durationTimeTextColor)

    var timeLineSelectedAreaColor: Int by themeReader.intAttribute(ClassArrayUtils.resolveColor(context, defaultTimeLineSelectedAreaColorRes, null), ThemeConstants.TrimSlider_timeLineSelectedAreaColor)


    var autoZoomEnabled: Boolean by themeReader.booleanAttribute(true, ThemeConstants.TrimSlider_autoZoomEnabled)

    var pauseWhenSeeking: Boolean by themeReader.booleanAttribute(true, ThemeConstants.TrimSlider_pauseWhenSeeking)

    var drawInsideSelectedArea: Boolean by themeReader.booleanAttribute(false, ThemeConstants.TrimSlider_drawInsideSelectedArea)

    var drawOutsideSelectedArea: Boolean by themeReader.booleanAttribute(true, ThemeConstants.TrimSlider_drawOutsideSelectedArea)

    var interpolateIndicatorColor: Boolean by themeReader.booleanAttribute(true, ThemeConstants.TrimSlider_interpolateIndicatorColor)

    /**
     * Property initializers and init blocks run in declaration order, so this must stay above the
     * Paint fields, which read the colors and thickness when they are built.
     */
    init {
        themeReader.applyAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Defines the minimal view position inside the TimeView.
     */
    var minVisibleTimeInNano = 0L

    /**
     * Define the maximum view position inside the TimeView.
     * Values <= 0 remove the limit.
     */
    var maxVisibleTimeInNano: Long = Long.MAX_VALUE
        set(value) {
            // Zero or a negative value becomes Long.MAX_VALUE, so maxVisibleDurationInNano falls
            // back to the video duration.
            field = if (value <= 0) Long.MAX_VALUE else value
        }

    /**
     * Resolved lazily from the attached state handler, so these must not be read before one is
     * attached.
     */
    private val videoComposition: VideoCompositionSettings by stateHandlerResolve()
    private val trimSettings: TrimSettings by stateHandlerResolve()
    private val videoState: VideoState by stateHandlerResolve()
    private val loadState: LoadState by stateHandlerResolve()

    /**
     * Acquired in onAttachedToWindow and released and nulled in onStateHandlerDetached; while it
     * is null, getThumbnailBitmap issues no requests.
     */
    private var thumbnailGenerator: VideoThumbnailGenerator? = null

    /**
     * Fair lock; the thumbnail callback writes under it while drawing reads. When both locks are
     * held, this lock is taken before requestLock.
     */
    private val thumbnailLock = ReentrantReadWriteLock(true)
    /**
     * One cache per video source, keyed by the timestamp in nanoseconds within that source.
     */
    private val thumbnailCache = HashMap<VideoSource, BitmapCache<Long, Bitmap>>()
    /**
     * Left and right edge strips, refilled on every layout and handed to
     * systemGestureExclusionRects.
     */
    private val systemGestureRects = listOf(Rect(), Rect())

    /**
     * When false, the handles are neither drawn nor hit-tested, and a touch outside the cursor
     * does not start a SCROLL drag.
     */
    var controlsEnabled: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Evaluated once on first use; if no source or format info is available yet, 60 fps is used
     * and kept for the life of the view.
     */
    protected val singleFrameDuration: Long by lazy {
        VideoSource.framesDurationInNano(
            1,
            (loadState.getVideoSource()?.fetchFormatInfo()?.frameRate ?: 60.0)
        )
    }

    /**
     * Open thumbnail requests by frame id, at most one per id, guarded by requestLock; each entry
     * is closed and removed when finished, no longer drawn or detached.
     */
    private val pendingThumbnailRequests = LinkedHashMap<Int, Closeable>()
    private val requestLock = ReentrantLock()

    /**
     * Stores the generated bitmap under its source and timestamp, then clears the pending entry
     * under the nested requestLock, keeping the same lock order as getThumbnailBitmap.
     * postInvalidate is usable from any thread.
     */
    private val onThumbnailGenerated: (VideoThumbnailGenerator.FrameRequest) -> Unit = { request ->
        thumbnailLock.write {
            val frameId = request.payload.toInt()
            thumbnailCache
                .getOrPut(request.videoSource) { BitmapCache(1000) }
                .put(request.timeInNanoseconds, request.result)

            requestLock.withLock {
                pendingThumbnailRequests.remove(frameId)
            }
        }
        postInvalidate()
    }

    /**
     * Shift of the visible window in nanoseconds past minVisibleTimeInNano; it is written by
     * auto-scroll, updateAutoZoom and the offset animator, and each write redraws.
     */
    private var timeViewOffset = 0L
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Public so ObjectAnimator in updateAutoZoom can set it by the property name "timeViewZoom";
     * renaming it breaks that animation. A zoom of 2 shows half of maxVisibleDurationInNano across
     * the span.
     */
    var timeViewZoom: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * When false, the trim minimum and maximum lengths affect neither the limit-reached flag nor
     * the label texts.
     */
    var checkLimits = true

    /** Whether the video's frames are drawn along the time line. */
    var showVideoThumbnails = true

    init {
        // All pixel-time mapping assumes time grows to the right, so RTL layout mirroring is
        // turned off.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    /**
     * Cleared when either setter lambda is replaced; setStartAndDuration then writes through the
     * properties instead of trimSettings.setTrimRange.
     */
    private var defaultTimeSetters = true

    /**
     * Every assignment of true restarts the fade clock, even if the flag is already set. Because
     * updateHandleLoop assigns it every frame during a drag, the fade stays near full while a
     * limit remains hit.
     */
    private var limitReached: Boolean = false
        set(value) {
            field = value
            if (value) {
                limitReachedTime = System.currentTimeMillis()
            }
        }
    private var limitReachedTime = 0L

    private var startTimePixel = 0f

    /**
     * Snapshot of the start time at finger-down; SCROLL moves the range relative to this value,
     * not relative to the previous move.
     */
    private var startTimeAtTouch = 0L

    /**
     * Selection length at finger-down; SCROLL keeps it, and the auto-scroll velocity is scaled by
     * it.
     */
    private var trimDurationAtTouch = 0L

    /**
     * Auto-scroll speed in nanoseconds per second; negative values push the start earlier and
     * positive values push the end later.
     */
    private var touchVelocity = 0L

    /**
     * Kept so a new auto-zoom can cancel one still running.
     */
    private var zoomAnimator: Animator? = null

    /**
     * Current slider thump which is dragged by user
     */
    protected var currentDraggingThump: DraggedThump? = null

    /**
     * Clamped cursor time returned by setCurrentTimeInNanoseconds; it is shown only while the TIME
     * cursor is dragged, so the cursor follows the finger and not the player's reported time.
     */
    private var draggedTimeInNanoseconds = 0L

    /**
     * Created at drag start and dismissed at finger-up; updateHandleLoop changes its text and
     * position.
     */
    private var textLabel: TextLabel? = null

    /**
     * Content width in pixels; it is 0 before layout and is used as a divisor in the time mapping.
     */
    private val spanWidth: Int
        get() = width - paddingRight - paddingLeft

    /**
     * For a 10 s video at 30 fps this is 10e9 × 30 ns converted to seconds, about 300 frames.
     */
    private val totalFrameCount
        get() = TimeConverter.convert(
            videoDurationInNanoseconds * frameRate,
            TimeUnit.NANOSECONDS,
            TimeUnit.SECONDS
        ).toInt()

    private val trimDurationInNanoseconds
        get() = endTimeInNanoseconds - startTimeInNanoseconds

    /**
     * Rounded, so 29.97 fps gives 30; without a source or format info it is 60.
     */
    private val frameRate
        get() = (loadState.getVideoSource()?.fetchFormatInfo()?.frameRate ?: 60.0).roundToInt()

    /**
     * Set this to define a [VideoClip].
     * When defined the slider only interact with in and out for the [VideoClip]
     * Leave this value null to full operate with the full video length.
     */
    var selectedVideo: VideoClip? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Plain anti-aliased paint used to blit the thumbnail bitmaps.
     */
    private val timeLinePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val outsidePaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The alpha byte comes from timeLineOutsideAlpha and the RGB is white. With DST_IN this
        // scales the layer's existing alpha, so 0.3 gives alpha 77 and leaves about 30 % opacity
        // outside the selection.
        color = (timeLineOutsideAlpha * 255).roundToInt() shl 24 or 0xFF0000 or 0xFF00 or 0xFF
    }

    private var selectedAreaPaint = Paint().apply {
        // DST_OVER paints only behind pixels already in the layer, so the fill shows where the
        // selection was cleared.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        color = timeLineSelectedAreaColor
        style = Paint.Style.FILL
    }
    private var rangeThumbPaint = Paint().apply {
        isAntiAlias = true
        color = timeLineRangeThumbColor
        style = Paint.Style.FILL
    }
    private var rangeThumbMarkPaint = Paint().apply {
        isAntiAlias = true
        // The stroke width sets the thickness of the handle mark lines in drawThumb.
        strokeWidth = timeLineRangeThumbMarkThickness
        color = timeLineRangeThumbMarkColor
    }
    private var durationBackgroundPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = timeLineRangeThumbMarkThickness
        color = durationTimeBackgroundColor
        style = Paint.Style.FILL
    }
    private var durationTextPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = timeLineRangeThumbMarkThickness
        color = durationTimeTextColor
    }

    private var clearPaint = Paint().apply {
        isAntiAlias = true
        // DST_OUT erases the destination wherever it draws; draw uses it to punch the selection
        // out of the rounded border, which leaves a frame.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private val timeThumbPaint = Paint().apply {
        isAntiAlias = true
        color = timeLineThumbColor
    }

    /**
     * Default source: the clip's start if a clip is selected, otherwise the trim settings' clamped
     * start.
     */
    var getStartTimeInNanoseconds: () -> Long = {
        selectedVideo?.startTime ?: trimSettings.clampedStartTime
    }

    /**
     * For a clip, the start is kept at least 0.5 s (500000000 ns) before its end; for the trim
     * settings, at least 1 s before the end. With an end at 3 s, a request for 2.8 s stores 2.5 s
     * or 2 s, and an end under the gap forces the start to 0.
     */
    var setStartTimeInNanoseconds: (Long) -> Unit = { value ->
        selectedVideo?.also {
            it.startTime = MathUtils.clampToRange(
                value,
                0L,
                (it.endTime - 500000000L).coerceAtLeast(0L)
            )
        }
            ?: trimSettings.also {
                it.setClampedStartTime(MathUtils.clampToRange(
                    value,
                    0L,
                    (endTimeInNanoseconds - 1000000000L).coerceAtLeast(0L)
                ))
            }
    }
        set(value) {
            defaultTimeSetters = false
            field = value
        }

    /**
     * Maps the player time into the clip's full-range time when a clip is selected, and never
     * reports a time before the current start.
     */
    var getCurrentTimeInNanoseconds: () -> Long = {
        (selectedVideo?.transformTimeFullRange(videoState.playbackTime)
            ?: videoState.playbackTime).coerceAtLeast(startTimeInNanoseconds)
    }

    /**
     * Clamps to the selection, then seeks to the clamped time mapped back through the clip, plus
     * one frame minus 1 ns; at 33,333,333 ns per frame, 1 s seeks to 1,033,333,332 ns. The clamped
     * slider time is returned, not the seek target.
     */
    var setCurrentTimeInNanoseconds: (Long) -> Long = { value ->
        MathUtils.clampToRange(
            value,
            startTimeInNanoseconds,
            endTimeInNanoseconds,
        ).also {
            videoState.seekTo(
                (selectedVideo?.transformTimeFullRangeReverse(it) ?: it) +
                        singleFrameDuration - 1L
            )
        }
    }

    /**
     * A negative stored end means no end was set, so the full duration is used.
     */
    var getEndTimeInNanoseconds: () -> Long = {
        val time = selectedVideo?.endTime ?: trimSettings.trimEndTime
        if (time < 0) videoDurationInNanoseconds else time
    }

    /**
     * The end is kept at least 0.5 s (clip) or 1 s (trim) after the start, with that lower bound
     * capped at the video duration so it never passes the upper bound. With a 10 s video and a
     * start at 9.5 s, the trim end is forced to 10 s.
     */
    var setEndTimeInNanoseconds: (Long) -> Unit = { value ->
        selectedVideo?.also {
            it.endTime = MathUtils.clampToRange(
                value,
                (it.startTime + 500000000L).coerceAtMost(videoDurationInNanoseconds),
                it.duration
            )
        }
            ?: trimSettings.also {
                it.setTrimEndTime(MathUtils.clampToRange(
                    value,
                    (startTimeInNanoseconds + 1000000000L).coerceAtMost(videoDurationInNanoseconds),
                    videoDurationInNanoseconds
                ))
            }
    }
        set(value) {
            defaultTimeSetters = false
            field = value
        }

    init {
        // Makes the framework call draw on this view, which the thumbnails, handles and labels
        // depend on.
        setWillNotDraw(false)
    }

    /**
     * Copies durationTextPaint once, on first use; later changes to that paint are not picked up.
     */
    protected val drawableFont: DrawableFont by lazy {
        DrawableFont(Typeface.DEFAULT).apply {
            paint.set(durationTextPaint)
        }
    }

    /**
     * Called after current thump drag has been finished.
     */
    var onSeekDone: (DraggedThump) -> Unit = {}

    /**
     * With a clip or custom setters, the start is pulled back so start + duration fits the video:
     * a 10 s video, a start of 8.5 s and a 3 s duration give 7 s to 10 s. The start is written
     * before the end, so the start setter clamps against the previous end. Otherwise the values go
     * straight to trimSettings.setTrimRange.
     */
    var setStartAndDuration: (Long, Long) -> Unit = { start, duration ->
        if (selectedVideo != null || !defaultTimeSetters) {
            val setStart = start.coerceAtMost(videoDurationInNanoseconds - duration)
            startTimeInNanoseconds = setStart
            endTimeInNanoseconds = setStart + duration
        } else {
            trimSettings.setTrimRange(start, duration, TimeUnit.NANOSECONDS)
        }
    }

    /**
     * Reused by each draw: it starts as all pending frame ids and loses each id that is drawn, so
     * what remains are requests for frames off screen, which releaseUnneededThumbnails then
     * closes.
     */
    private val visibleFrameIds = ArrayList<Int>(10000)

    /**
     * Reads and writes go through the replaceable lambdas; each write redraws.
     */
    open var endTimeInNanoseconds: Long
        get() = getEndTimeInNanoseconds()
        set(value) {
            setEndTimeInNanoseconds(value)
            invalidate()
        }

    open var startTimeInNanoseconds: Long
        get() = getStartTimeInNanoseconds()
        set(value) {
            setStartTimeInNanoseconds(value)
            invalidate()
        }

    /**
     * While the TIME cursor is dragged, this returns the value last set by the drag rather than
     * the player time.
     */
    open var currentTimeInNanoseconds: Long
        get() = if (currentDraggingThump == DraggedThump.TIME) {
            draggedTimeInNanoseconds
        } else {
            getCurrentTimeInNanoseconds()
        }
        set(value) {
            draggedTimeInNanoseconds = setCurrentTimeInNanoseconds(value)
            invalidate()
        }

    /**
     * Slider is on default time set or not
     */
    val hasDefaultValues: Boolean
        get() {
            val start = getStartTimeInNanoseconds()
            val end = getEndTimeInNanoseconds()
            return start <= 0L && end - start >= maxVisibleDurationInNano
        }

    /**
     * The clip's own duration when a clip is selected, otherwise the whole video's duration.
     */
    protected val videoDurationInNanoseconds: Long
        get() = selectedVideo?.duration ?: videoState.duration

    /**
     * Time shown across the full span at zoom 1: the video duration, capped by the width of the
     * visible window.
     */
    protected val maxVisibleDurationInNano: Long
        get() = videoDurationInNanoseconds.coerceAtMost(maxVisibleTimeInNano - minVisibleTimeInNano)

    /**
     * Releases the generator and closes every pending request before the base class detaches.
     */
    override fun onStateHandlerDetached(stateHandler: StateHandler) {
        attached = false
        thumbnailGenerator?.release()
        thumbnailGenerator = null
        requestLock.withLock {
            pendingThumbnailRequests.values.forEach { it.close() }
            pendingThumbnailRequests.clear()
        }
        super.onStateHandlerDetached(stateHandler)
    }

    /**
     * Reacquires a generator if detaching released it; requestLayout is posted so layout, and the
     * gesture exclusion in onLayout, run after attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (thumbnailGenerator == null) {
            thumbnailGenerator = VideoThumbnailGenerator.acquire()
        }
        post { requestLayout() }
    }

    /**
     * On API 29 and later, strips as wide as the system gesture insets on both edges are excluded
     * from system gestures, so drags near the edges reach this view.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (Build.VERSION.SDK_INT >= 29) {
            val insets = rootView.rootWindowInsets.systemGestureInsets
            systemGestureRects[0].set(0, 0, insets.left, height)
            systemGestureRects[1].set(width - insets.right, 0, width, height)
            systemGestureExclusionRects = systemGestureRects
        }
    }

    /**
     * Marks the view attached once it has a parent, then fits the zoom to the selection without
     * animation for the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (parent != null) {
            attached = true
        }
        updateAutoZoom(false)
    }

    /**
     * Started at finger-down; while a thump is being dragged it posts itself again with this run's
     * timestamp, so each run measures the elapsed milliseconds since the previous one. It stops on
     * the first run after finger-up sets currentDraggingThump to null.
     */
    private fun updateHandleLoop(lastTime: Long = System.currentTimeMillis()) {
        val currentTime = System.currentTimeMillis()
        if (currentDraggingThump == DraggedThump.START || currentDraggingThump == DraggedThump.END) {
            val velocity = touchVelocity
            val diff = currentTime - lastTime

            if (autoZoomEnabled && diff > 0 && velocity != 0L) {
                // Converts nanoseconds per second into this frame's step: velocity 2e9 with 16 ms
                // elapsed gives 32,000,000 ns.
                val offset = (velocity / (1000f / diff)).roundToLong()

                // The sign picks the bound: a negative step moves the start earlier and a positive
                // step moves the end later, whichever handle is held.
                if (offset < 0) {
                    startTimeInNanoseconds += offset
                } else {
                    endTimeInNanoseconds += offset
                }

                // With minVisibleTimeInNano at 0, the lower bound puts the start rubberBandOffset
                // px inside the left content edge and the upper bound puts the end
                // rubberBandOffset px inside the right edge.
                timeViewOffset = MathUtils.clampToRange(
                    timeViewOffset + offset,
                    startTimeInNanoseconds - distanceToTime(rubberBandOffset),
                    endTimeInNanoseconds - distanceToTime(spanWidth - rubberBandOffset)
                )
            }
        }

        val label = textLabel
        // The label follows the time being dragged; -1 when nothing is dragged makes the
        // plain-time branch below skip.
        val labelSetTime = when (currentDraggingThump) {
            DraggedThump.START -> startTimeInNanoseconds
            DraggedThump.END -> endTimeInNanoseconds
            DraggedThump.SCROLL -> startTimeInNanoseconds
            DraggedThump.TIME -> currentTimeInNanoseconds
            null -> -1L
        }

        val trimDuration = trimDurationInNanoseconds
        // Only for the trim settings and only when checkLimits is set: below the minimum is
        // strictly less, reaching the minimum allows 1 ns above it, and reaching the maximum
        // allows 1 ns below it. With a 1 s minimum, a duration of exactly 1,000,000,000 ns sets
        // didTrimLimit but not hasTrimLimit.
        val hasTrimLimit =
            checkLimits && selectedVideo == null && trimDuration < trimSettings.minimumTrimLength
        val didTrimLimit =
            checkLimits && selectedVideo == null && trimDuration <= trimSettings.minimumTrimLength + 1L
        val endTrimLimit =
            checkLimits && selectedVideo == null && trimDuration >= trimSettings.effectiveMaximumLength - 1L
        val startFileLimit = startTimeInNanoseconds <= 0
        val endFileLimit = endTimeInNanoseconds >= videoDurationInNanoseconds

        // A default selection never shows the limit color; a handle drag checks its own file edge
        // plus both trim limits, and SCROLL or TIME checks both file edges.
        limitReached = if (hasDefaultValues) {
            false
        } else {
            when (currentDraggingThump) {
                DraggedThump.START -> {
                    startFileLimit || didTrimLimit || endTrimLimit
                }
                DraggedThump.END -> {
                    endFileLimit || didTrimLimit || endTrimLimit
                }
                DraggedThump.SCROLL, DraggedThump.TIME -> {
                    startFileLimit || endFileLimit
                }
                null -> {
                    false
                }
            }
        }

        // Order matters: a handle at the minimum or maximum length shows the min or max label,
        // unless it is also at its file edge while the maximum is reached. Next, below the minimum
        // shows its label except during a TIME drag; otherwise the label shows the formatted time.
        if (label != null) {
            when {
                (didTrimLimit || endTrimLimit) && ((currentDraggingThump == DraggedThump.START && (!startFileLimit || !endTrimLimit)) ||
                        (currentDraggingThump == DraggedThump.END && (!endFileLimit || !endTrimLimit))) -> {
                    label.text = getLabelText(didTrimLimit)
                    label.setPosition(timePos(labelSetTime), -5 * density)
                }
                hasTrimLimit && currentDraggingThump != DraggedThump.TIME -> {
                    label.text = context.getString(StringResources.trimBelowMinLabel)
                    label.setPosition(timePos(labelSetTime), -5 * density)
                }
                labelSetTime >= 0 -> {
                    label.text = format(labelSetTime)
                    label.setPosition(timePos(labelSetTime), -5 * density)
                }
            }
        }

        // Reposting from here keeps the loop running once per frame only while a drag is active.
        currentDraggingThump?.also {
            post {
                updateHandleLoop(currentTime)
            }
        }
    }

    /**
     * Pixels to nanoseconds at the current zoom: with 10 s visible, a 1000 px span and zoom 2, 10
     * px is 50,000,000 ns.
     */
    private fun distanceToTime(distanceInPixel: Float): Long {
        return (distanceInPixel *
                maxVisibleDurationInNano /
                (spanWidth * timeViewZoom)).roundToLong()
    }

    /**
     * Inverse of timePos. The clamp limits only the part measured from the window start to
     * 0..videoDuration, not the window offset itself, and clamp = false lets draw map tiles beyond
     * the ends.
     */
    private fun convert(posX: Float, clamp: Boolean = true): Long {
        val startTime = minVisibleTimeInNano + timeViewOffset
        val sinceMin = (
            (posX - paddingLeft) * maxVisibleDurationInNano / (spanWidth * timeViewZoom)
        ).roundToLong()
        return startTime + if (clamp) {
            RangeUtils.clamp(sinceMin, 0L, videoDurationInNanoseconds)
        } else {
            sinceMin
        }
    }

    /**
     * With padding 0, span 1000 px, zoom 1, 10 s visible and offset 0, a time of 2.5 s maps to 250
     * px. The divisor is at least 1 so a zero duration cannot divide by zero.
     */
    private fun timePos(timeInNanoseconds: Long): Float {
        return (paddingLeft + spanWidth * timeViewZoom *
                (timeInNanoseconds - timeViewOffset - minVisibleTimeInNano) /
                maxVisibleDurationInNano.toDouble().coerceAtLeast(1.0)).toFloat()
    }

    override fun draw(canvas: Canvas) {
        // Every rect obtained below is chained onto this mark, and draw ends with mark.recycle().
        val mark = RecyclerMark.obtain()
        super.draw(canvas)

        val hasDefaultValues = hasDefaultValues
        // The inside fill is skipped while the selection still has default values.
        val drawInsideSelected = drawInsideSelectedArea && !hasDefaultValues

        val cornerRadius = timeLineRangeCornerRadius
        val fullRect = createFullRect()
        mark.getLast().setNext(fullRect)
        mark.setLast(fullRect)
        val spanRect = createSpanRect()
        mark.getLast().setNext(spanRect)
        mark.setLast(spanRect)
        val selectedRangeRect = createSelectedRangeRect()
        mark.getLast().setNext(selectedRangeRect)
        mark.setLast(selectedRangeRect)
        val rangeBorderRect = createRangeBorderRect()
        mark.getLast().setNext(rangeBorderRect)
        mark.setLast(rangeBorderRect)
        val timeThumbRect = createTimeThumbRect()
        mark.getLast().setNext(timeThumbRect)
        mark.setLast(timeThumbRect)
        val startMarkRect = createTimeMarkRectAt(
            (selectedRangeRect.left + rangeBorderRect.left) / 2,
            rangeBorderRect.centerY()
        )
        mark.getLast().setNext(startMarkRect)
        mark.setLast(startMarkRect)
        val endMarkRect = createTimeMarkRectAt(
            (selectedRangeRect.right + rangeBorderRect.right) / 2,
            rangeBorderRect.centerY()
        )
        mark.getLast().setNext(endMarkRect)
        mark.setLast(endMarkRect)

        // Number of thumbnails that fit into the span
        val thumbsInSpan = spanRect.width / (spanRect.height * targetFrameImageAspect)
        val totalFrames = totalFrameCount
        val framesPerThumb = snapCount((totalFrames / thumbsInSpan).roundToInt())
        val zoomFactor = snapCount(timeViewZoom.roundToInt())
        // Integer division runs before the zoom factor is applied, and the divisor is at least 1;
        // a result of 0 skips the thumbnail pass below.
        val thumbCountInternal = totalFrames / framesPerThumb.coerceAtLeast(1) * zoomFactor
        val renderWidth = spanRect.width * timeViewZoom
        val thumbWidth = renderWidth / thumbCountInternal
        val videoDuration = videoDurationInNanoseconds

        // Thumbnails start at the video start or at the first visible time, whichever lies further
        // right.
        val minX = timePos(0).coerceAtLeast(timePos(minVisibleTimeInNano))
        val videoEndX = timePos(videoDuration)
        // A position of -1 or less counts as no limit, so only the video end bounds the strip.
        val maxVisibleX = timePos(maxVisibleTimeInNano).takeIf { it > -1f }
        val maxX = videoEndX.coerceAtMost(maxVisibleX ?: Float.MAX_VALUE)
        // When the video start is scrolled off to the left, the first tile starts at the
        // remainder, so the tile grid stays aligned to the video start: a minX of -250 with 100 px
        // tiles gives -50.
        val startX = if (minX < 0f) minX % thumbWidth else minX

        // Source rectangle inside the bitmap; it is recomputed only when a bitmap's size differs
        // from it.
        val srcRect = RectRecycler.obtain()
        val srcRectMark = RecyclerMark.obtain()
        srcRectMark.setValue(srcRect)
        mark.getLast().setNext(srcRectMark)
        mark.setLast(srcRectMark)
        val frameRect = MultiRect.obtainFromFloats(
            startX,
            spanRect.top,
            thumbWidth + startX,
            spanRect.bottom
        )
        mark.getLast().setNext(frameRect)
        mark.setLast(frameRect)

        val hasSelectedVideo = selectedVideo != null

        if (showVideoThumbnails && thumbCountInternal > 0 && hasVideoDuration) {

            // The thumbnails go into their own layer so the DST_IN dimming in the finally block
            // affects only them before the layer is composited at restore.
            canvas.saveLayer(fullRect, null, Canvas.ALL_SAVE_FLAG)
            visibleFrameIds.clear()
            // Seeds the list with every pending id; ids drawn in this pass are removed from it.
            requestLock.withLock {
                visibleFrameIds.addAll(pendingThumbnailRequests.keys)
            }
            try {
                while (frameRect.left < fullRect.right) {
                    val frameTime = convert(frameRect.left, false)
                    // For a 10 s video, 300 frames and 50 tiles, a tile at 1.03 s gives index
                    // 5.15, which rounds to tile 5 and frame id 30.
                    val thumbIndex = frameTime.toDouble() * thumbCountInternal / videoDuration

                    var frameId = thumbIndex.roundToInt() * totalFrames / thumbCountInternal

                    // A tile with no part at its time is skipped without drawing.
                    val part = getPartAtTime(frameTime.coerceAtLeast(1L))
                    if (part == null) {
                        frameRect.offset(frameRect.width, 0f)
                        continue
                    }

                    // Thumbnails must not be drawn beyond the end of the current part
                    val partMaxX = if (hasSelectedVideo) {
                        maxX
                    } else {
                        maxX.coerceAtMost(timePos(part.globalEndTime))
                    }

                    // A tile crossing the first visible position or the end of its part is drawn
                    // clipped.
                    val needsClip = frameRect.left < minX || frameRect.right > partMaxX

                    // Keeps the frame inside its own part: with a part from 2 s to 5 s of a 10 s,
                    // 300-frame video, ids are clamped to 61..150.
                    if (!hasSelectedVideo) {
                        frameId = MathUtils.clampToRange(
                            frameId,
                            (part.globalStartTime * totalFrames / videoDuration).toInt() + 1,
                            (part.globalEndTime * totalFrames / videoDuration).toInt()
                        )
                    }

                    // This frame is still needed, so its pending request is kept open.
                    visibleFrameIds.remove(frameId)

                    // The placeholder is drawn until the requested bitmap arrives and the callback
                    // redraws.
                    val img = getThumbnailBitmap(frameId) ?: BitmapUtils.legacyPlaceholder

                    if (img.isRecycled) {
                        frameRect.offset(frameRect.width, 0f)
                        continue
                    }

                    // If reading a size throws, the current srcRect size is used, so no refit
                    // happens.
                    val imgWidth = try {
                        img.width
                    } catch (ignored: Exception) {
                        srcRect.width()
                    }
                    val imgHeight = try {
                        img.height
                    } catch (ignored: Exception) {
                        srcRect.height()
                    }

                    // Bitmaps of the same size reuse srcRect; otherwise it is rebuilt from the
                    // tile and bitmap sizes by MultiRect.fitInsideInts and rounded into srcRect.
                    if (imgWidth != srcRect.width() || imgHeight != srcRect.height()) {
                        MultiRect.fitInsideInts(
                            MultiRect.obtainFromMark(mark),
                            frameRect.width.roundToInt(),
                            frameRect.height.roundToInt(),
                            imgWidth, imgHeight,
                            true
                        ).round(srcRect)
                    }

                    // The clip rect is the tile limited to minX..partMaxX, so nothing is drawn
                    // left of the visible start or past the part's end.
                    if (needsClip) {
                        val clipRect = MultiRect.obtainFromMarkCopy(mark, frameRect)
                        clipRect.left = clipRect.left.coerceAtLeast(minX)
                        clipRect.right = clipRect.right.coerceAtMost(partMaxX)
                        canvas.saveLayer(clipRect, null, Canvas.ALL_SAVE_FLAG)
                        try {
                            canvas.drawBitmap(img, srcRect, frameRect, timeLinePaint)
                        } catch (ignored: Exception) {
                        } finally {
                            canvas.restore()
                        }

                        // Continue at the end of the part or jump to the start of the next part
                        if (frameRect.left < partMaxX) {
                            frameRect.offsetTo(partMaxX, frameRect.top)
                        } else {
                            val nextPart = getPartAtTime(frameTime.coerceAtLeast(1L), 1)
                            if (nextPart != null && nextPart.globalStartTime >= part.globalEndTime) {
                                frameRect.offsetTo(timePos(nextPart.globalStartTime) + 1, frameRect.top)
                            } else {
                                break
                            }
                        }
                    } else {
                        try {
                            canvas.drawBitmap(img, srcRect, frameRect, timeLinePaint)
                        } catch (ignored: Exception) {
                        }
                        frameRect.offset(frameRect.width, 0f)
                    }
                }
            } finally {
                // Runs even if drawing fails: multiplies the layer's alpha outside the selection
                // by timeLineOutsideAlpha, then composites the layer.
                if (drawOutsideSelectedArea) {
                    val outRectLeft = MultiRect.obtainFromMarkCopy(mark, fullRect)
                    outRectLeft.right = selectedRangeRect.left
                    canvas.drawRect(outRectLeft, outsidePaint)
                    val outRectRight = MultiRect.obtainFromMarkCopy(mark, fullRect)
                    outRectRight.left = selectedRangeRect.right
                    canvas.drawRect(outRectRight, outsidePaint)
                }

                canvas.restore()
            }
        }

        // Closes pending requests for frames not drawn in this pass.
        releaseUnneededThumbnails(visibleFrameIds)
        // The border and clear operations need their own layer, so the DST_OUT erase affects only
        // the border.
        canvas.saveLayer(rangeBorderRect, null, Canvas.ALL_SAVE_FLAG)

        if (controlsEnabled) {
            // Default values use their own color; otherwise the color fades from the limit color
            // back to the normal one, or switches at a fraction above 0.9 when interpolation is
            // off.
            if (hasDefaultValues) {
                rangeThumbPaint.color = timeLineRangeThumbHasDefaultColor
            } else {
                if (interpolateIndicatorColor) {
                    rangeThumbPaint.color = interpolateColor(
                        timeLineRangeThumbColor,
                        timeLineRangeThumbLimitReachedColor,
                        limitReachedFractionValue
                    )
                } else if (limitReachedFractionValue > 0.9) {
                    rangeThumbPaint.color = timeLineRangeThumbLimitReachedColor
                } else {
                    rangeThumbPaint.color = timeLineRangeThumbColor
                }
            }
            canvas.drawRoundRect(
                rangeBorderRect,
                cornerRadius,
                cornerRadius,
                rangeThumbPaint
            )
            // Clearing the selection out of the rounded border leaves a frame with a handle bar
            // timeLineRangeThumbWidth wide on each side.
            canvas.drawRect(selectedRangeRect, clearPaint)
        }

        if (drawInsideSelected) {

            canvas.drawRect(selectedRangeRect, selectedAreaPaint)
        }

        canvas.restore()
        if (controlsEnabled) {
            // Drawn after the restore so the marks sit on top of the composited border.
            drawThumb(canvas, startMarkRect)
            drawThumb(canvas, endMarkRect)
        }

        if (advancedInformationMode && controlsEnabled) {
            // The duration box is aligned to the selection's right edge, capped at the view's
            // right edge, and to the selection's top.
            val visibleDurationInNano = (endTimeInNanoseconds - startTimeInNanoseconds).coerceAtLeast(0L)
            if (visibleDurationInNano > 0L) {
                val durationText = format(visibleDurationInNano)
                val textBounds = drawableFont.measureBounds(durationText, 12 * density)
                mark.getLast().setNext(textBounds)
                mark.setLast(textBounds)

                val expandedTextBounds = MultiRect.obtainCopy(textBounds).also {
                    it.expandByXY(8 * density, 8 * density)
                }
                mark.getLast().setNext(expandedTextBounds)
                mark.setLast(expandedTextBounds)
                canvas.save()
                try {
                    // Text bounds are relative to the text origin, so subtracting the expanded
                    // box's left and top puts the box's right edge at the target x and its top at
                    // the selection top, with the text drawn at the origin.
                    canvas.translate(
                        selectedRangeRect.right.coerceAtMost(fullRect.right) - expandedTextBounds.width - expandedTextBounds.left,
                        selectedRangeRect.top - expandedTextBounds.top
                    )
                    canvas.drawRect(expandedTextBounds, durationBackgroundPaint)
                    canvas.drawText(
                        durationText,
                        0f,
                        0f,
                        drawableFont.paint
                    )
                } finally {
                    canvas.restore()
                }
            }
        }

        // The cursor is hidden while a handle or the whole range is dragged.
        if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
            canvas.drawRoundRect(
                timeThumbRect,
                timeThumbRect.width,
                timeThumbRect.width,
                timeThumbPaint
            )
        }

        // Keeps redrawing while the limit color fades, so the fade advances without other
        // triggers.
        if (limitReachedFractionValue > 0.0001f) {
            postInvalidate()
        }

        mark.recycle()
    }

    /**
     * Closes every pending request whose id is in the list and removes it from the map, all under
     * requestLock.
     */
    private fun releaseUnneededThumbnails(notNeeded: List<Int>) {
        requestLock.withLock {
            val toRemove = arrayListOf<Int>()
            pendingThumbnailRequests.filter { it.key in notNeeded }.forEach { (id, request) ->
                request.close()
                toRemove.add(id)
            }
            toRemove.forEach {
                pendingThumbnailRequests.remove(it)
            }
        }
    }

    /**
     * Maps a frame id to a timestamp (frame 30 at 30 fps is 1 s); without a clip, the timestamp is
     * mapped into the source of the part it falls in. A request is made only when no valid bitmap
     * is cached and none is pending for that id. The cached bitmap, if any, is returned at once; a
     * new one arrives through onThumbnailGenerated.
     */
    private fun getThumbnailBitmap(frameId: Int): Bitmap? {
        var timeStamp = TimeConverter.convert(frameId.toLong(), TimeUnit.SECONDS, TimeUnit.NANOSECONDS) / frameRate
        val selected = selectedVideo
        val source: VideoSource
        if (selected != null) {
            source = selected.videoSource
        } else {
            val part = getPartAtTime(timeStamp) ?: return null
            timeStamp = part.transformTimeFullRange(timeStamp)
            source = part.videoSource
        }

        val sourceCache = thumbnailLock.read { thumbnailCache[source] }
        thumbnailLock.read {
            sourceCache?.get(timeStamp)
        }

        // requestLock is taken inside the read lock, the same order the callback uses with its
        // write lock.
        val needsRequest = thumbnailLock.read {
            val instance = sourceCache?.get(timeStamp)
            val isValid = instance != null && !instance.isRecycled
            !isValid && requestLock.withLock { !pendingThumbnailRequests.containsKey(frameId) }
        }

        if (needsRequest) {
            requestLock.withLock {
                // The request asks for a height × height bitmap and carries the frame id as its
                // payload, which the callback uses to clear the pending entry.
                thumbnailGenerator?.requestThumbnail(
                    source, timeStamp,
                    height, height, frameId.toLong(), onThumbnailGenerated
                )?.also {
                    pendingThumbnailRequests[frameId] = it
                }
            }
        }

        val entry = thumbnailLock.read {
            val cache = thumbnailCache[source]
            cache?.getEntry(timeStamp)
        }
        return entry?.value
    }

    /**
     * isMin selects the minimum label, otherwise the maximum; the flags decide whether the limit
     * time is formatted into the text.
     */
    private fun getLabelText(isMin: Boolean) = if (isMin) {
        if (showTimeInMinLabel) {
            context.getString(
                StringResources.trimMinLabel,
                TimeUtils.time(
                    trimSettings.minimumTrimLength
                )
            )
        } else {
            context.getString(StringResources.trimMinLabel)
        }
    } else {
        if (showTimeInMaxLabel) {
            context.getString(
                StringResources.trimMaxLabel,
                TimeUtils.time(
                    trimSettings.effectiveMaximumLength
                )
            )
        } else {
            context.getString(StringResources.trimMaxLabel)
        }
    }


    /**
     * With a clip selected, the clip itself is returned for any time. Otherwise the composition
     * part is looked up ignoring trim, with offset passed through; draw passes 1 to find the part
     * after the current one.
     */
    private fun getPartAtTime(globalTime: Long, offset: Int = 0) = selectedVideo ?: videoComposition.getPart(
        globalTime, offset,
        ignoreTrim = true
    )

    /**
     * This is the fraction as value between 1f..0f for the limit reached color
     */
    private val limitReachedFractionValue: Float
        get() = if (isLimitReachedAnimating) {
            1f - abs(System.currentTimeMillis() - limitReachedTime)
                .coerceAtMost(limitReachedColorAnimationTime.toLong()) / limitReachedColorAnimationTime.toFloat()
        } else {
            0f
        }

    /**
     * Whether the limit reached color animation is still running
     */
    private val isLimitReachedAnimating
        get() = selectedVideo == null && System.currentTimeMillis() - limitReachedTime < limitReachedColorAnimationTime



    /**
     * Gates the thumbnail pass and all touch handling; a duration of 0 or 1 ns counts as no video.
     */
    private val hasVideoDuration
        get() = videoDurationInNanoseconds > 1

    /**
     * Bar just left of the selection, one handle width wide, used as the start handle's hit area.
     */
    private fun createStartThumbRect(): MultiRect {
        return createSelectedRangeRect().apply {
            right = left
            left -= timeLineRangeThumbWidth
        }
    }

    /**
     * Bar just right of the selection, one handle width wide, used as the end handle's hit area.
     */
    private fun createEndThumbRect(): MultiRect {
        return createSelectedRangeRect().apply {
            left = right
            right += timeLineRangeThumbWidth
        }
    }

    /**
     * Rect of mark size centered on the given point; draw places one in the middle of each handle
     * bar.
     */
    private fun createTimeMarkRectAt(posX: Float, posY: Float): MultiRect {
        return MultiRect.obtainFromFloats(
            posX - timeLineRangeThumbMarkWidth / 2,
            posY - timeLineRangeThumbMarkHeight / 2,
            posX + timeLineRangeThumbMarkWidth / 2,
            posY + timeLineRangeThumbMarkHeight / 2,
        )
    }

    /**
     * Thin bar centered on the cursor's position, inset by timeLineThumpPadding at top and bottom;
     * also the cursor's hit area.
     */
    private fun createTimeThumbRect(): MultiRect {
        val x = timePos(currentTimeInNanoseconds)
        return MultiRect.obtainFromFloats(
            x - timeLineThumbWidth / 2,
            timeLineThumpPadding,
            x + timeLineThumbWidth / 2,
            height - timeLineThumpPadding
        )
    }

    /**
     * Content area inside the padding; its bottom works out to height - paddingBottom.
     */
    private fun createSpanRect(): MultiRect {
        return MultiRect.obtainFromInts(
            paddingLeft + 0,
            paddingTop + 0,
            paddingLeft + spanWidth,
            paddingTop + height - paddingTop - paddingBottom
        )
    }

    /**
     * The selection grown by the handle width horizontally and the border thickness vertically,
     * through expandByXY.
     */
    private fun createRangeBorderRect(): MultiRect {
        return createSelectedRangeRect().apply {
            expandByXY(timeLineRangeThumbWidth, timeLineRangeBorderThickness)
        }
    }

    /**
     * The end is at least 1 ns and never left of the start, so the rect's width is never negative.
     */
    private fun createSelectedRangeRect(): MultiRect {
        val height = (height - paddingTop).toFloat() - paddingBottom
        val startX = timePos(startTimeInNanoseconds)
        val endX = timePos(endTimeInNanoseconds.coerceAtLeast(1L)).coerceAtLeast(startX)

        return MultiRect.obtainFromFloats(
            startX,
            (paddingTop + 0).toFloat(),
            endX,
            paddingTop + height
        )
    }

    /**
     * The padding is added back, so this covers the whole view from 0,0 to width,height.
     */
    private fun createFullRect(): MultiRect {
        val height = height - paddingTop - paddingBottom
        return MultiRect.obtainFromInts(
            0,
            0,
            paddingLeft + spanWidth + paddingRight,
            paddingTop + height + paddingBottom
        )
    }

    // Linear interpolation of each ARGB channel, fraction is clamped to 0..1
    private fun interpolateColor(from: Int, to: Int, fraction: Float): Int {
        // At a fraction of 0.5 from 0 to 255, a channel becomes 127.5, which rounds to 128.
        val clampedFraction = MathUtils.clampToRange(fraction, 0f, 1f)
        val alpha = Color.alpha(from)
        val red = Color.red(from)
        val green = Color.green(from)
        val blue = Color.blue(from)
        return Color.argb(
            (alpha + (Color.alpha(to) - alpha) * clampedFraction).roundToInt(),
            (red + (Color.red(to) - red) * clampedFraction).roundToInt(),
            (green + (Color.green(to) - green) * clampedFraction).roundToInt(),
            (blue + (Color.blue(to) - blue) * clampedFraction).roundToInt()
        )
    }

    /**
     * Draws two vertical lines on the mark rect's left and right edges, inset by half the stroke
     * so the stroke stays inside the rect. Unlike the border, there is no 0.9 threshold when
     * interpolation is off.
     */
    private fun drawThumb(canvas: Canvas, thumpRect: MultiRect) {
        val lineStrokeHalf = rangeThumbMarkPaint.strokeWidth / 2f
        if (interpolateIndicatorColor) {
            rangeThumbMarkPaint.color = interpolateColor(
                timeLineRangeThumbMarkColor,
                timeLineRangeThumbMarkLimitColor,
                limitReachedFractionValue
            )
        } else {
            rangeThumbMarkPaint.color = timeLineRangeThumbMarkColor
        }

        canvas.drawLine(
            thumpRect.left + lineStrokeHalf,
            thumpRect.top,
            thumpRect.left + lineStrokeHalf,
            thumpRect.bottom,
            rangeThumbMarkPaint
        )
        canvas.drawLine(
            thumpRect.right - lineStrokeHalf,
            thumpRect.top,
            thumpRect.right - lineStrokeHalf,
            thumpRect.bottom,
            rangeThumbMarkPaint
        )
    }

    /**
     * Example 75.45 s: minutes 1, seconds 15, and the tenths digit 4; in frame mode, 450,000,000
     * ns / 33,333,333 ns gives frame 13.
     */
    protected open fun format(timeInNanoseconds: Long): String {
        val seconds = TimeConverter.convert(
            timeInNanoseconds,
            TimeUnit.NANOSECONDS,
            TimeUnit.SECONDS
        )
        val minutes = seconds / 60
        val secondsOfMinutes = seconds - 60 * minutes
        val frame =
            if (displayFrameInsteadOfFractionOfSecond) {
                (timeInNanoseconds % 1000000000L / singleFrameDuration)
            } else {
                (TimeConverter.convert(
                    timeInNanoseconds,
                    TimeUnit.NANOSECONDS,
                    TimeUnit.MILLISECONDS,
                ) % 1000) / 100
            }

        return resources.getString(StringResources.timeFormat, minutes, secondsOfMinutes, frame.toInt())
    }

    /**
     * Does nothing without a video duration. Finger-down picks the thump, a move updates times or
     * scrolls, finger-up ends the seek; every event posts a redraw.
     */
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        val shouldInvalidate: Boolean
        val mark = RecyclerMark.obtain()

        if (hasVideoDuration) {

            val event = ScreenEvent.obtainFromRawEvent(rawEvent)
            mark.getLast().setNext(event)
            mark.setLast(event)

            // Start dragging
            if (event.isFingerDown) {
                startTimePixel = timePos(startTimeInNanoseconds)
                startTimeAtTouch = startTimeInNanoseconds
                trimDurationAtTouch = endTimeInNanoseconds - startTimeInNanoseconds

                var didDragStart = false
                var thumpFound = false

                if (controlsEnabled) {
                    val startTouchArea = createStartThumbRect()
                    mark.getLast().setNext(startTouchArea)
                    mark.setLast(startTouchArea)

                    startTouchArea.setMinSize(timeLineRangeThumbTouchOffset)
                    if (event.isOnRect(startTouchArea)) {
                        currentDraggingThump = DraggedThump.START
                        didDragStart = true
                        thumpFound = true
                    }
                }

                if (!thumpFound && controlsEnabled) {
                    val endTouchArea = createEndThumbRect()
                    mark.getLast().setNext(endTouchArea)
                    mark.setLast(endTouchArea)

                    endTouchArea.setMinSize(timeLineRangeThumbTouchOffset)
                    if (event.isOnRect(endTouchArea)) {
                        currentDraggingThump = DraggedThump.END
                        didDragStart = true
                        thumpFound = true
                    }
                }

                if (!thumpFound) {
                    if (autoZoomEnabled) {
                        val timeArea = createTimeThumbRect()
                        mark.getLast().setNext(timeArea)
                        mark.setLast(timeArea)
                        timeArea.setMinSize(timeLineRangeThumbTouchOffset)
                        if (event.isOnRect(timeArea)) {
                            currentDraggingThump = DraggedThump.TIME
                            didDragStart = true
                        } else if (controlsEnabled) {
                            currentDraggingThump = DraggedThump.SCROLL
                            didDragStart = true
                        } else {
                            currentDraggingThump = null
                            didDragStart = false
                        }
                    } else {
                        currentDraggingThump = DraggedThump.TIME
                        didDragStart = true
                    }
                }

                // Starts the per-frame loop; it keeps reposting only if a thump was chosen.
                updateHandleLoop()

                shouldInvalidate = didDragStart
                if (didDragStart) {
                    textLabel?.dismiss()
                    textLabel = TextLabel.build(this, "")
                    // Pauses only when a drag exists and pauseWhenSeeking is set; the second
                    // argument is true for every drag except the cursor.
                    videoState.startSeek(
                        currentDraggingThump != null && pauseWhenSeeking,
                        currentDraggingThump != DraggedThump.TIME
                    )
                }
            } else if (event.isFingerUp) {
                // Only an active drag ends the seek and reports onSeekDone; the zoom then animates
                // to fit the new selection.
                textLabel?.dismiss()
                textLabel = null
                currentDraggingThump?.also {
                    videoState.stopSeek()

                    onSeekDone(it)
                    currentDraggingThump = null
                }
                updateAutoZoom()
                shouldInvalidate = false
            } else {
                // Moving stuff: slider might be scrolled, start or end position can be moved

                val headBar = createSpanRect()
                mark.getLast().setNext(headBar)
                mark.setLast(headBar)

                val offset = event.obtainTransformDifference()
                mark.getLast().setNext(offset)
                mark.setLast(offset)
                // Selection nanoseconds per span pixel, fixed at finger-down: a 3 s selection over
                // 1000 px gives 3,000,000 ns per px.
                val distance = trimDurationAtTouch / headBar.width
                val accelerationLeft = headBar.left - accelerationOffset
                val accelerationRight = headBar.right + accelerationOffset

                // Beyond an acceleration zone the speed is that scale × pixels past the zone × 20,
                // at least 1 in magnitude: 10 px past the right zone gives 6e8 ns per second,
                // which updateHandleLoop applies.
                val velocity: Float = when {
                    offset.endX < accelerationLeft -> -(distance * (accelerationLeft - offset.endX) * 20)
                        .coerceAtLeast(1f)
                    offset.endX > accelerationRight -> (distance * (offset.endX - accelerationRight) * 20)
                        .coerceAtLeast(1f)
                    else -> 0f
                }
                touchVelocity = velocity.roundToLong()

                // Finger position as clamped time, used by the START, END and TIME drags.
                val nanoTime = convert(offset.endX)
                if (currentDraggingThump != null) {
                    when (currentDraggingThump) {
                        DraggedThump.SCROLL -> {
                            // offset.xDiff is converted to time on the same scale as
                            // distanceToTime, with its sign flipped when auto-zoom is off; the
                            // start is never moved below 0.
                            val deltaNanos = ((if (autoZoomEnabled) offset.xDiff else -offset.xDiff) *
                                    maxVisibleDurationInNano / (spanWidth * timeViewZoom)).roundToLong()

                            val nextStartTime = (startTimeAtTouch - deltaNanos).coerceAtLeast(0L)

                            // The duration captured at finger-down is kept while the range moves.
                            setStartAndDuration(nextStartTime, trimDurationAtTouch)
                            currentTimeInNanoseconds = startTimeInNanoseconds
                            // Refits the view to the moved range at once so the selection stays in
                            // place on screen.
                            updateAutoZoom(false)
                        }
                        DraggedThump.START -> {
                            // Moving a handle also moves the cursor to it so the preview shows the
                            // frame at that bound.
                            startTimeInNanoseconds = nanoTime
                            currentTimeInNanoseconds = startTimeInNanoseconds
                        }
                        DraggedThump.TIME -> {
                            currentTimeInNanoseconds = nanoTime
                        }
                        DraggedThump.END -> {
                            endTimeInNanoseconds = nanoTime
                            currentTimeInNanoseconds = endTimeInNanoseconds
                        }
                        null -> {
                        }
                    }
                    shouldInvalidate = true
                } else {
                    // Move playback position in preview, this can result in a changed [currentTime]
                    // position which makes the UI cursor jumping, this why we reset the time by minus 1 nano second
                    currentTimeInNanoseconds = nanoTime - 1L
                    shouldInvalidate = false
                }
            }
        } else {
            shouldInvalidate = false
        }

        // Always posts a redraw, even when the event is not consumed.
        postInvalidate()

        // The base class still gets the event when no drag started.
        val handled = shouldInvalidate || super.onTouchEvent(rawEvent)
        mark.recycle()
        return handled
    }

    /**
     * Zoom is the video duration over the selection length, and the offset is the start, so the
     * selection fills the span. For a 10 s video with 2–4 s selected, zoom is 5 and offset 2 s,
     * which puts 2 s at the left content edge and 4 s at the right.
     */
    private fun updateAutoZoom(animated: Boolean = true) {
        if (autoZoomEnabled) {

            // Cancels any running zoom so two animators never write the same fields.
            zoomAnimator?.cancel()

            val selectedTime = max(endTimeInNanoseconds - startTimeInNanoseconds, 1L)
            val zoom = videoDurationInNanoseconds * 1f / selectedTime
            val offset = startTimeInNanoseconds

            if (animated) {
                val builder = AnimatorSet()
                builder.playTogether(
                    ObjectAnimator.ofFloat(this, "timeViewZoom", timeViewZoom, zoom).apply {
                        interpolator = AccelerateDecelerateInterpolator()
                    },
                    ValueAnimator.ofObject(CompositorSink(), timeViewOffset, offset).apply {
                        addUpdateListener { animation -> timeViewOffset = (animation.animatedValue as Double).roundToLong() }
                        interpolator = DecelerateInterpolator()
                    }
                )

                // Zoom and offset run together for 500 ms after a 100 ms delay.
                builder.duration = 500
                builder.startDelay = 100
                builder.start()
                zoomAnimator = builder
            } else {
                timeViewZoom = zoom
                timeViewOffset = offset
            }
        }
    }
}
