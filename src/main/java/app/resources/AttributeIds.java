/*
 * Copies styleable arrays and their attribute indices from the generated R class into constants
 * under the names the views use. Each int[] is the attribute set to pass to
 * obtainStyledAttributes, and each int after it is an index into the TypedArray that call returns.
 * An index is valid only with the array from its own styleable, so the constants must be paired
 * group by group.
 */
package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * The styleables of the story SDK's own views, under the names its views read them by.
 */
public final class AttributeIds {
    /**
     * The square-layout array and its single index, both under the same names as in R.
     */
    public static final int[] SquareRelativeLayout = R.styleable.SquareRelativeLayout;
    public static final int SquareRelativeLayout_squareTo = R.styleable.SquareRelativeLayout_squareTo;

    /**
     * The array constant starts in lower case, unlike its styleable FixedAspectRatioLayout; the
     * width and height indices belong to that array.
     */
    public static final int[] fixedAspectRatioLayout = R.styleable.FixedAspectRatioLayout;
    public static final int fixedAspectRatioWidth = R.styleable.FixedAspectRatioLayout_fixedAspectRatioWidth;
    public static final int fixedAspectRatioHeight = R.styleable.FixedAspectRatioLayout_fixedAspectRatioHeight;

    /**
     * The constant drops the Imp prefix of its styleable ImpTabLayout; its three indices must be
     * read from a TypedArray obtained with this array.
     */
    public static final int[] TabLayout = R.styleable.ImpTabLayout;
    public static final int TabLayout_indicatorHeight = R.styleable.ImpTabLayout_indicatorHeight;
    public static final int TabLayout_indicatorColor = R.styleable.ImpTabLayout_indicatorColor;
    public static final int TabLayout_tabTemplate = R.styleable.ImpTabLayout_tabTemplate;

    /**
     * Nine indices into one TypedArray obtained with the RealTimesRecordingButton array, named in
     * R exactly as here.
     */
    public static final int[] RealTimesRecordingButton = R.styleable.RealTimesRecordingButton;
    public static final int RealTimesRecordingButton_outerColor = R.styleable.RealTimesRecordingButton_outerColor;
    public static final int RealTimesRecordingButton_innerColor = R.styleable.RealTimesRecordingButton_innerColor;
    public static final int RealTimesRecordingButton_outerRadius = R.styleable.RealTimesRecordingButton_outerRadius;
    public static final int RealTimesRecordingButton_pausedRadius = R.styleable.RealTimesRecordingButton_pausedRadius;
    public static final int RealTimesRecordingButton_idleRadius = R.styleable.RealTimesRecordingButton_idleRadius;
    public static final int RealTimesRecordingButton_maxRadius = R.styleable.RealTimesRecordingButton_maxRadius;
    public static final int RealTimesRecordingButton_pauseDrawable = R.styleable.RealTimesRecordingButton_pauseDrawable;
    public static final int RealTimesRecordingButton_pauseDrawableWidth = R.styleable.RealTimesRecordingButton_pauseDrawableWidth;
    public static final int RealTimesRecordingButton_pauseDrawableHeight = R.styleable.RealTimesRecordingButton_pauseDrawableHeight;

    /**
     * Six indices of the PanelLayout styleable, from cell size and cell counts to the slot
     * attribute.
     */
    public static final int[] PanelLayout = R.styleable.PanelLayout;
    public static final int PanelLayout_pixelCellSize = R.styleable.PanelLayout_pixelCellSize;
    public static final int PanelLayout_minCells = R.styleable.PanelLayout_minCells;
    public static final int PanelLayout_maxCells = R.styleable.PanelLayout_maxCells;
    public static final int PanelLayout_backgroundDrawable = R.styleable.PanelLayout_backgroundDrawable;
    public static final int PanelLayout_showDropShadow = R.styleable.PanelLayout_showDropShadow;
    public static final int PanelLayout_slot = R.styleable.PanelLayout_slot;

    /**
     * Upper-case names for the GifView styleable and its movie attribute; GIF_VIEW_MOVIE is valid
     * only with GIF_VIEW.
     */
    public static final int[] GIF_VIEW = R.styleable.GifView;
    public static final int GIF_VIEW_MOVIE = R.styleable.GifView_movie;

    /**
     * The ColorPickerView indices drop the styleable prefix, so their names alone do not show that
     * they belong with colorPickerView.
     */
    public static final int[] colorPickerView = R.styleable.ColorPickerView;
    public static final int colorPointerStrokeWidth = R.styleable.ColorPickerView_colorPointerStrokeWidth;
    public static final int colorPointerStrokeColor = R.styleable.ColorPickerView_colorPointerStrokeColor;
    public static final int colorPointerRadius = R.styleable.ColorPickerView_colorPointerRadius;
    public static final int colorAlphaLevel = R.styleable.ColorPickerView_colorAlphaLevel;
    public static final int pickerViewMinimumSize = R.styleable.ColorPickerView_pickerViewMinimumSize;
    public static final int colorPickerHorizontalPadding = R.styleable.ColorPickerView_colorPickerHorizontalPadding;
    public static final int seekBarTopPadding = R.styleable.ColorPickerView_seekBarTopPadding;
    public static final int seekBarBottomPadding = R.styleable.ColorPickerView_seekBarBottomPadding;
    public static final int seekBarHorizontalPadding = R.styleable.ColorPickerView_seekBarHorizontalPadding;

    /**
     * The array is named paint but holds the AlertButtonsLayout styleable, and the two spacing
     * indices below belong to it.
     */
    public static final int[] paint = R.styleable.AlertButtonsLayout;
    public static final int alertButtonsHorizontalSpacing = R.styleable.AlertButtonsLayout_alertButtonsHorizontalSpacing;
    public static final int alertButtonsVerticalSpacing = R.styleable.AlertButtonsLayout_alertButtonsVerticalSpacing;

    /**
     * The trimmer, floater and cursor indices all belong to the TimeRangeSelectorView array,
     * despite their unprefixed names.
     */
    public static final int[] timeRangeSelectorView = R.styleable.TimeRangeSelectorView;
    public static final int trimmerStrokeWidth = R.styleable.TimeRangeSelectorView_trimmerStrokeWidth;
    public static final int trimmerHandleRadius = R.styleable.TimeRangeSelectorView_trimmerHandleRadius;
    public static final int trimmerColor = R.styleable.TimeRangeSelectorView_trimmerColor;
    public static final int dimColor = R.styleable.TimeRangeSelectorView_dimColor;
    public static final int selectionColor = R.styleable.TimeRangeSelectorView_selectionColor;
    public static final int floaterCornerRadius = R.styleable.TimeRangeSelectorView_floaterCornerRadius;
    public static final int floaterPaddingX = R.styleable.TimeRangeSelectorView_floaterPaddingX;
    public static final int floaterPaddingY = R.styleable.TimeRangeSelectorView_floaterPaddingY;
    public static final int floaterBottomMargin = R.styleable.TimeRangeSelectorView_floaterBottomMargin;
    public static final int floaterTextSize = R.styleable.TimeRangeSelectorView_floaterTextSize;
    public static final int floaterTextColor = R.styleable.TimeRangeSelectorView_floaterTextColor;
    public static final int cursorWidth = R.styleable.TimeRangeSelectorView_cursorWidth;
    public static final int cursorColor = R.styleable.TimeRangeSelectorView_cursorColor;

    /**
     * The ImpImageView attributes each carry an imp prefix in R that the constant names drop.
     */
    public static final int[] IMAGE_VIEW = R.styleable.ImpImageView;
    public static final int IMAGE_VIEW_MASK_TYPE = R.styleable.ImpImageView_impMaskType;
    public static final int IMAGE_VIEW_CONTENT_MODE = R.styleable.ImpImageView_impContentMode;
    public static final int IMAGE_VIEW_PLACEHOLDER_BACKGROUND_COLOR = R.styleable.ImpImageView_impPlaceholderBackgroundColor;
    public static final int IMAGE_VIEW_BORDER_WIDTH = R.styleable.ImpImageView_impBorderWidth;
    public static final int IMAGE_VIEW_BORDER_COLOR = R.styleable.ImpImageView_impBorderColor;
    public static final int IMAGE_VIEW_PLACEHOLDER_IMAGE = R.styleable.ImpImageView_impPlaceholderImage;
    public static final int IMAGE_VIEW_BADGE = R.styleable.ImpImageView_impBadge;
}
