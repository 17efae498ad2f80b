/*
 * Exposes the trim slider's styleable array and the index of each of its attributes, so that
 * slider code can read its XML or theme settings. The array is what obtainStyledAttributes takes,
 * and each index picks one value from the TypedArray it returns.
 */
package res;

import com.ethiotelecom.androidsync.R;

/**
 * Styleable attributes of the photo editor's video trim slider.
 */
public final class ThemeConstants {
    /**
     * The private constructor means the class only carries static ids.
     */
    private ThemeConstants() {}

    /**
     * Holds the attribute ids of the ImglyTrimSlider declaration. The index constants below point
     * into this array, so they are only meaningful against a TypedArray obtained with it.
     */
    public static final int[] TrimSlider = R.styleable.ImglyTrimSlider;
    /**
     * Each constant is an index, not a value. Read it with the TypedArray getter that matches the
     * attribute's declared format, passing a default for when the layout or theme leaves it unset.
     */
    public static final int TrimSlider_advancedInformationMode = R.styleable.ImglyTrimSlider_imglyTrimAdvancedInformationMode;
    public static final int TrimSlider_showTimeInMinLabel = R.styleable.ImglyTrimSlider_imglyTrimShowTimeInMinLabel;
    public static final int TrimSlider_showTimeInMaxLabel = R.styleable.ImglyTrimSlider_imglyTrimShowTimeInMaxLabel;
    /**
     * Each index equals the position of its attribute id in TrimSlider, so
     * TrimSlider[TrimSlider_targetFrameImageAspect] is that attribute's id.
     */
    public static final int TrimSlider_targetFrameImageAspect = R.styleable.ImglyTrimSlider_imglyTrimTargetFrameImageAspect;
    public static final int TrimSlider_timeLineOutsideAlpha = R.styleable.ImglyTrimSlider_imglyTrimTimeLineOutsideAlpha;
    public static final int TrimSlider_timeLineThumpPadding = R.styleable.ImglyTrimSlider_imglyTrimTimeLineThumpPadding;
    public static final int TrimSlider_timeLineThumbWidth = R.styleable.ImglyTrimSlider_imglyTrimTimeLineThumbWidth;
    public static final int TrimSlider_timeLineRangeCornerRadius = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeCornerRadius;
    public static final int TrimSlider_timeLineRangeThumbWidth = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbWidth;
    /**
     * An index stays valid only with a TypedArray obtained for TrimSlider; used with another
     * styleable's TypedArray, it reads the wrong attribute.
     */
    public static final int TrimSlider_timeLineRangeBorderThickness = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeBorderThickness;
    public static final int TrimSlider_timeLineRangeThumbMarkWidth = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbMarkWidth;
    public static final int TrimSlider_timeLineRangeThumbMarkHeight = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbMarkHeight;
    public static final int TrimSlider_timeLineRangeThumbMarkThickness = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbMarkThickness;
    public static final int TrimSlider_timeLineRangeThumbTouchOffset = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbTouchOffset;
    public static final int TrimSlider_accelerationOffset = R.styleable.ImglyTrimSlider_imglyTrimAccelerationOffset;
    public static final int TrimSlider_rubberBandOffset = R.styleable.ImglyTrimSlider_imglyTrimRubberBandOffset;
    public static final int TrimSlider_displayFrameInsteadOfFractionOfSecond = R.styleable.ImglyTrimSlider_imglyTrimDisplayFrameInsteadOfFractionOfSecond;
    public static final int TrimSlider_limitReachedColorAnimationTime = R.styleable.ImglyTrimSlider_imglyTrimLimitReachedColorAnimationTime;
    /**
     * The ...Color indices from here on name colour settings; how each one is read depends on its
     * format in the ImglyTrimSlider declaration.
     */
    public static final int TrimSlider_timeLineThumbColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineThumbColor;
    public static final int TrimSlider_timeLineRangeThumbHasDefaultColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbHasDefaultColor;
    public static final int TrimSlider_timeLineRangeThumbLimitReachedColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbLimitReachedColor;
    public static final int TrimSlider_timeLineRangeThumbMarkLimitColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbMarkLimitColor;
    public static final int TrimSlider_timeLineRangeThumbColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbColor;
    public static final int TrimSlider_timeLineRangeThumbMarkColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineRangeThumbMarkColor;
    public static final int TrimSlider_durationTimeBackgroundColor = R.styleable.ImglyTrimSlider_imglyTrimDurationTimeBackgroundColor;
    public static final int TrimSlider_durationTimeTextColor = R.styleable.ImglyTrimSlider_imglyTrimDurationTimeTextColor;
    public static final int TrimSlider_timeLineSelectedAreaColor = R.styleable.ImglyTrimSlider_imglyTrimTimeLineSelectedAreaColor;
    /**
     * These and the other on/off settings are also read one attribute at a time; an unset
     * attribute yields the default that the caller passes.
     */
    public static final int TrimSlider_autoZoomEnabled = R.styleable.ImglyTrimSlider_imglyTrimAutoZoomEnabled;
    public static final int TrimSlider_pauseWhenSeeking = R.styleable.ImglyTrimSlider_imglyTrimPauseWhenSeeking;
    public static final int TrimSlider_drawInsideSelectedArea = R.styleable.ImglyTrimSlider_imglyTrimDrawInsideSelectedArea;
    public static final int TrimSlider_drawOutsideSelectedArea = R.styleable.ImglyTrimSlider_imglyTrimDrawOutsideSelectedArea;
    public static final int TrimSlider_interpolateIndicatorColor = R.styleable.ImglyTrimSlider_imglyTrimInterpolateIndicatorColor;
}
