package app.resources;

import com.ethiotelecom.androidsync.R;

/**
 * The styleables of the story SDK's own views, under the names its views read them by.
 */
public final class AttributeIds {
    public static final int[] SquareRelativeLayout = R.styleable.SquareRelativeLayout;
    public static final int SquareRelativeLayout_squareTo = R.styleable.SquareRelativeLayout_squareTo;

    public static final int[] fixedAspectRatioLayout = R.styleable.FixedAspectRatioLayout;
    public static final int fixedAspectRatioWidth = R.styleable.FixedAspectRatioLayout_fixedAspectRatioWidth;
    public static final int fixedAspectRatioHeight = R.styleable.FixedAspectRatioLayout_fixedAspectRatioHeight;

    public static final int[] TabLayout = R.styleable.ImpTabLayout;
    public static final int TabLayout_indicatorHeight = R.styleable.ImpTabLayout_indicatorHeight;
    public static final int TabLayout_indicatorColor = R.styleable.ImpTabLayout_indicatorColor;
    public static final int TabLayout_tabTemplate = R.styleable.ImpTabLayout_tabTemplate;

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

    public static final int[] PanelLayout = R.styleable.PanelLayout;
    public static final int PanelLayout_pixelCellSize = R.styleable.PanelLayout_pixelCellSize;
    public static final int PanelLayout_minCells = R.styleable.PanelLayout_minCells;
    public static final int PanelLayout_maxCells = R.styleable.PanelLayout_maxCells;
    public static final int PanelLayout_backgroundDrawable = R.styleable.PanelLayout_backgroundDrawable;
    public static final int PanelLayout_showDropShadow = R.styleable.PanelLayout_showDropShadow;
    public static final int PanelLayout_slot = R.styleable.PanelLayout_slot;

    public static final int[] GIF_VIEW = R.styleable.GifView;
    public static final int GIF_VIEW_MOVIE = R.styleable.GifView_movie;
}
