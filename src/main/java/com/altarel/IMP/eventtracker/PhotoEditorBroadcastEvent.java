/*
 * Collects per-session usage statistics for the photo editor: screen navigation counts, tool usage
 * counts, chosen options as label strings, and lists of applied filters and stickers. Tool screens
 * tally into the nested MarkupCounts, RotateFlipCounts and AdjustCounts holders, which are then
 * folded into the outer event by addMarkupCounts, addRotateFlipCounts and addAdjustCounts. Counts
 * are summed, so merging the same holder twice counts its actions twice. Enum choices are turned
 * into strings through EventLabels at the moment they are recorded, and no method lowers a count.
 */
package com.altarel.IMP.eventtracker;

import androidx.annotation.NonNull;

import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.realtimes.Sticker;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorBroadcastEvent
{
    /**
     * Tallies markup tool actions for one visit. Its fields are package-private so that
     * addMarkupCounts can read them directly, and a fresh instance starts every count at zero.
     */
    public static class MarkupCounts
    {
        int penRegularCount;
        int penTransparentCount;
        int penBlurCount;
        int shapeCircleCount;
        int undoCount;
        int redoCount;
        int shapeSquareCount;

        public void incrementMarkupPenBlurCount()
        {
            penBlurCount++;
            log("inc markupPenBlurCount = " + penBlurCount);
        }

        public void incrementMarkupPenRegularCount()
        {
            penRegularCount++;
            log("inc markupPenRegularCount = " + penRegularCount);
        }

        public void incrementMarkupPenTransparentCount()
        {
            penTransparentCount++;
            log("inc markupPenTransparentCount = " + penTransparentCount);
        }

        public void incrementMarkupRedoCount()
        {
            redoCount++;
            log("inc markupRedoCount = " + redoCount);
        }

        public void incrementMarkupShapeCircleCount()
        {
            shapeCircleCount++;
            log("inc markupShapeCircleCount = " + shapeCircleCount);
        }

        public void incrementMarkupShapeSquareCount()
        {
            shapeSquareCount++;
            log("inc markupShapeSquareCount = " + shapeSquareCount);
        }

        public void incrementMarkupUndoCount()
        {
            undoCount++;
            log("inc markupUndoCount = " + undoCount);
        }
    }

    /**
     * Holds rotate and flip taps for one visit. Unlike the other holders, its counts are public
     * fields, so code outside the class can also read or set them before they are merged.
     */
    public static class RotateFlipCounts
    {
        public int rotateLeftCount;
        public int rotateRightCount;
        public int flipVerticallyCount;
        public int flipHorizontallyCount;

        public void incrementFlipHorizontallyCount()
        {
            flipHorizontallyCount++;
            log("inc flipHorizontallyCount = " + flipHorizontallyCount);
        }

        public void incrementFlipVerticallyCount()
        {
            flipVerticallyCount++;
            log("inc flipVerticallyCount = " + flipVerticallyCount);
        }

        public void incrementRotateLeftCount()
        {
            rotateLeftCount++;
            log("inc rotateLeftCount = " + rotateLeftCount);
        }

        public void incrementRotateRightCount()
        {
            rotateRightCount++;
            log("inc rotateRightCount = " + rotateRightCount);
        }
    }

    /**
     * The fields are private, yet addAdjustCounts reads them, because a nested class's private
     * members are visible to its enclosing class.
     */
    public static class AdjustCounts
    {
        private int contrastCount;
        private int gammaCount;
        private int sharpenCount;
        private int magicWandCount;
        /**
         * Null until setAdjustSelectedColorFilter is called. addAdjustCounts copies it only when set.
         */
        private String selectedColorFilter;

        public void incrementAdjustContrastCount()
        {
            contrastCount++;
            log("inc adjustContrastCount = " + contrastCount);
        }

        /**
         * Stores the label rather than the enum, so the later merge only copies a string. An
         * option without a case in colorFilterLabel throws here, before any value changes.
         */
        public void setAdjustSelectedColorFilter(ColorFilterUtils.ColorFilterOption colorFilter)
        {
            selectedColorFilter = EventLabels.colorFilterLabel(colorFilter);
            log("adjustSelectedColorFilter = " + selectedColorFilter);
        }

        public void incrementAdjustGammaCount()
        {
            gammaCount++;
            log("inc adjustGamaCount = " + gammaCount);
        }

        public void incrementAdjustMagicWandCount()
        {
            magicWandCount++;
            log("inc adjustMagicWandCount = " + magicWandCount);
        }

        public void incrementAdjustSharpenCount()
        {
            sharpenCount++;
            log("inc adjustSharpenCount = " + sharpenCount);
        }
    }

    // no-op
    private static void log(String message)
    {
    }

    /**
     * These navigation counts record how often each tool screen was entered. They are kept
     * separate from the tool action totals merged in from the holders.
     */
    private int navigateToRotateCount;
    private int navigateToCropCount;
    /**
     * Option strings start as "N/A" so that readers get a placeholder instead of null when the
     * user never chose that option.
     */
    private String selectedCropFormat = "N/A";
    /**
     * Totals merged from RotateFlipCounts instances; this class has no increment methods for them.
     */
    private int rotateLeftCount;
    private int rotateRightCount;
    private int flipVerticallyCount;
    private int flipHorizontallyCount;

    private int navigateToFiltersCount;
    /**
     * Filter labels in the order they were added. Repeats are kept, so applying the same filter
     * twice yields two entries.
     */
    private final ArrayList<String> filters = new ArrayList<String>();

    private int navigateToAdjustCount;
    /**
     * These adjust totals are fed only by addAdjustCounts. adjustSelectedColorFilter keeps the
     * last non-null label that was merged.
     */
    private int adjustContrastCount;
    private int adjustGammaCount;
    private int adjustSharpenCount;
    private int adjustMagicWandCount;
    private String adjustSelectedColorFilter = "N/A";

    private int navigateToMarkupCount;
    /**
     * Markup totals are fed only by addMarkupCounts, one field per MarkupCounts tally.
     */
    private int markupPenRegularCount;
    private int markupPenTransparentCount;
    private int markupPenBlurCount;
    private int markupShapeCircleCount;
    private int markupUndoCount;
    private int markupRedoCount;
    private int markupShapeSquareCount;

    private int navigateToAutoEnhanceCount;

    private int navigateToStickersCount;
    /**
     * Sticker entries from addStickers, also kept in order with duplicates.
     */
    private final ArrayList<String> stickers = new ArrayList<String>();
    /**
     * A single key string, held separately from the stickers list; setStickerKey replaces it
     * wholesale.
     */
    private String stickerKey = "N/A";

    private int navigateToTextCount;
    private String textFont = "N/A";
    private String textColor = "N/A";

    private int navigateToVignetteCount;
    private String vignetteColor = "N/A";

    private int navigateToTransformCount;

    private int photoSaveCount;
    private int photoShareCount;

    private int customActionCount;

    /**
     * Every count starts at zero, every option string at "N/A", and both lists start empty.
     */
    public PhotoEditorBroadcastEvent()
    {
    }

    // statistic event builders

    public void addFilter(RealTimesFilter filter)
    {
        // The label is computed before the add, so an unmapped filter throws and leaves the list
        // unchanged.
        String filterName = EventLabels.filterLabel(filter);
        filters.add(filterName);

        log("add filter = " + filterName);
    }

    public void addStickers(List<String> stickers)
    {
        // Appends every element of the given list in order. Only the elements are kept, not the
        // caller's list, and a null list makes addAll throw NullPointerException.
        this.stickers.addAll(stickers);
    }

    /**
     * Build a sticker event key from the sticker's group name and ID.
     */
    public static String buildStickerKey(Sticker sticker)
    {
        // Joins the group name and ID with a colon, so a sticker in group "fun" with ID "12" gives
        // "fun:12".
        return sticker.getGroupName() + ":" + sticker.getId();
    }

    // statistic event accessors

    public void setSelectedCropFormat(@NonNull String selectedCropFormat)
    {
        // Overwrites any earlier choice, so only the last crop format set is reported.
        this.selectedCropFormat = selectedCropFormat;

        log("selectedCropFormat = " + selectedCropFormat);
    }

    public void setTextFont(@NonNull String textFont)
    {
        this.textFont = textFont;

        log("textFont = " + textFont);
    }

    public void setTextColor(ColorFilterUtils.ColorFilterOption colorFilterOption)
    {
        // Text color reuses the color filter labels, so ColorFilterOption.NONE records "N/A", the
        // same as never setting it.
        textColor = EventLabels.colorFilterLabel(colorFilterOption);

        log("textColor = " + textColor);
    }

    public void setStickerKey(@NonNull String stickerKey)
    {
        this.stickerKey = stickerKey;
    }

    public void setVignetteColor(@NonNull String vignetteColor)
    {
        // Stored as given, without label mapping, unlike textColor, which goes through
        // EventLabels.
        this.vignetteColor = vignetteColor;

        log("inc vignetteColor = " + vignetteColor);
    }

    // count accessors

    public int getNavigateToRotateCount()
    {
        return navigateToRotateCount;
    }

    public int getRotateLeftCount()
    {
        return rotateLeftCount;
    }

    public int getRotateRightCount()
    {
        return rotateRightCount;
    }

    public int getFlipVerticallyCount()
    {
        return flipVerticallyCount;
    }

    public int getFlipHorizontallyCount()
    {
        return flipHorizontallyCount;
    }

    public int getNavigateToCropCount()
    {
        return navigateToCropCount;
    }

    public String getSelectedCropFormat()
    {
        return selectedCropFormat;
    }

    public int getNavigateToFiltersCount()
    {
        return navigateToFiltersCount;
    }

    @NonNull
    public List<String> getFilters()
    {
        // Returns the internal list itself, so a caller that modifies it changes the event's
        // recorded filters.
        return filters;
    }

    public int getNavigateToAdjustCount()
    {
        return navigateToAdjustCount;
    }

    public int getAdjustContrastCount()
    {
        return adjustContrastCount;
    }

    public int getAdjustGammaCount()
    {
        return adjustGammaCount;
    }

    public int getAdjustSharpenCount()
    {
        return adjustSharpenCount;
    }

    public int getAdjustMagicWandCount()
    {
        return adjustMagicWandCount;
    }

    public String getAdjustSelectedColorFilter()
    {
        return adjustSelectedColorFilter;
    }

    public int getNavigateToMarkupCount()
    {
        return navigateToMarkupCount;
    }

    public int getMarkupPenRegularCount()
    {
        return markupPenRegularCount;
    }

    public int getMarkupPenTransparentCount()
    {
        return markupPenTransparentCount;
    }

    public int getMarkupPenBlurCount()
    {
        return markupPenBlurCount;
    }

    public int getMarkupShapeCircleCount()
    {
        return markupShapeCircleCount;
    }

    public int getMarkupUndoCount()
    {
        return markupUndoCount;
    }

    public int getMarkupRedoCount()
    {
        return markupRedoCount;
    }

    public int getMarkupShapeSquareCount()
    {
        return markupShapeSquareCount;
    }

    public int getNavigateToAutoEnhanceCount()
    {
        return navigateToAutoEnhanceCount;
    }

    public int getNavigateToStickersCount()
    {
        return navigateToStickersCount;
    }

    @NonNull
    public List<String> getStickers()
    {
        // As with getFilters, the live sticker list is returned rather than a copy.
        return stickers;
    }

    public String getStickerKey()
    {
        return stickerKey;
    }

    public int getNavigateToTextCount()
    {
        return navigateToTextCount;
    }

    public String getTextFont()
    {
        return textFont;
    }

    public String getTextColor()
    {
        return textColor;
    }

    public int getNavigateToVignetteCount()
    {
        return navigateToVignetteCount;
    }

    public String getVignetteColor()
    {
        return vignetteColor;
    }

    public int getNavigateToTransformCount()
    {
        return navigateToTransformCount;
    }

    public int getPhotoSaveCount()
    {
        return photoSaveCount;
    }

    public int getPhotoShareCount()
    {
        return photoShareCount;
    }

    public int getCustomActionCount()
    {
        return customActionCount;
    }

    // count builders

    public void incrementNavigateToRotateCount()
    {
        // Counts entries into the rotate screen, separately from the rotate and flip actions
        // merged by addRotateFlipCounts.
        navigateToRotateCount++;

        log("inc navigateToRotateCount = " + navigateToRotateCount);
    }

    public void addRotateFlipCounts(RotateFlipCounts rf)
    {
        // Adds rather than replaces, so two visits with 2 and then 1 left rotations leave
        // rotateLeftCount at 3.
        rotateLeftCount += rf.rotateLeftCount;
        rotateRightCount += rf.rotateRightCount;
        flipVerticallyCount += rf.flipVerticallyCount;
        flipHorizontallyCount += rf.flipHorizontallyCount;
    }

    public void incrementNavigateToCropCount()
    {
        navigateToCropCount++;

        log("inc navigateToCropCount = " + navigateToCropCount);
    }

    public void incrementNavigateToFiltersCount()
    {
        navigateToFiltersCount++;

        log("inc navigateToFiltersCount = " + navigateToFiltersCount);
    }

    public void incrementNavigateToAdjustCount()
    {
        navigateToAdjustCount++;

        log("inc navigateToAdjustCount = " + navigateToAdjustCount);
    }

    /**
     * Counts are summed, but the selected color filter is replaced by a's value when a has one.
     */
    public void addAdjustCounts(AdjustCounts a)
    {
        adjustContrastCount += a.contrastCount;
        adjustGammaCount += a.gammaCount;
        adjustSharpenCount += a.sharpenCount;
        adjustMagicWandCount += a.magicWandCount;
        // An AdjustCounts whose filter was never set carries null, which leaves the current
        // value, including the "N/A" default, in place.
        if (a.selectedColorFilter != null)
        {
            adjustSelectedColorFilter = a.selectedColorFilter;
        }
    }

    public void incrementNavigateToMarkupCount()
    {
        navigateToMarkupCount++;

        log("inc navigateToMarkupCount = " + navigateToMarkupCount);
    }

    public void addMarkupCounts(MarkupCounts m)
    {
        // Each holder count is added to the running total. The holder is not cleared, so passing
        // the same MarkupCounts again adds its counts a second time.
        markupPenRegularCount += m.penRegularCount;
        markupPenTransparentCount += m.penTransparentCount;
        markupPenBlurCount += m.penBlurCount;
        markupShapeCircleCount += m.shapeCircleCount;
        markupUndoCount += m.undoCount;
        markupRedoCount += m.redoCount;
        markupShapeSquareCount += m.shapeSquareCount;
    }

    public void incrementNavigateToAutoEnhanceCount()
    {
        navigateToAutoEnhanceCount++;

        log("inc navigateToAutoEnhanceCount = " + navigateToAutoEnhanceCount);
    }

    public void incrementNavigateToStickersCount()
    {
        navigateToStickersCount++;

        log("inc navigateToStickersCount = " + navigateToStickersCount);
    }

    public void incrementNavigateToTextCount()
    {
        navigateToTextCount++;

        log("inc navigateToTextCount = " + navigateToTextCount);
    }

    public void incrementNavigateToVignetteCount()
    {
        navigateToVignetteCount++;

        log("inc navigateToVignetteCount = " + navigateToVignetteCount);
    }

    public void incrementNavigateToTransformCount()
    {
        navigateToTransformCount++;

        log("inc navigateToTransformCount = " + navigateToTransformCount);
    }

    public void incrementPhotoSaveCount()
    {
        // Counted on every call, so saving the same photo twice gives 2.
        photoSaveCount++;

        log("inc photoSaveCount = " + photoSaveCount);
    }

    public void incrementPhotoShareCount()
    {
        photoShareCount++;

        log("inc photoShareCount = " + photoShareCount);
    }

    public void incrementCustomActionCount()
    {
        // Like every counter here, this is a plain int that grows by one per call, with no upper
        // bound check.
        customActionCount++;

        log("inc customActionCount = " + customActionCount);
    }
}
