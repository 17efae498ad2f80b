/*
 * Records statistics for one story editing session: content size and item counts, which screens
 * were visited and how often, whether the cover, title or subtitle were edited, scene changes, and
 * the chosen filter, music source and transition effect as label strings. Setters overwrite
 * values, increment methods add one, and enum choices become strings through EventLabels at the
 * time they are recorded. The copy constructor takes a field-by-field snapshot, so a session's
 * values can be kept while the original continues to change.
 */
package com.altarel.IMP.eventtracker;

import androidx.annotation.NonNull;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;

public class StoryEditorBroadcastEvent
{
    /**
     * Set directly by setContentLength rather than counted; the unit is whatever the caller
     * passes.
     */
    private long contentLength;
    private int itemCount;
    private int photoCount;
    private int videoCount;
    private int navigateToTitleCount;
    private boolean coverPhotoChanged;
    private boolean coverColorChanged;
    private boolean titleEdited;
    private boolean subtitleEdited;
    /**
     * Scene edit counters: removals, rearrangements and duplications each count one per call,
     * split by photo and video.
     */
    private int navigateToScenesCount;
    private int removedPhotosCount;
    private int removedVideosCount;
    private int scenesRearrangedCount;
    private int duplicatedPhotoCount;
    private int duplicatedVideoCount;
    private int navigateToFiltersCount;
    /**
     * selectedFilter, selectedMusicSource and selectedEffect have no initializer, so their getters
     * return null until set, unlike watermark, which starts as "N/A".
     */
    private String selectedFilter;
    private int navigateToMusicCount;
    private String selectedMusicSource;
    private int navigateToEffectsCount;
    private String selectedEffect;
    private int storySaveCount;
    /**
     * Set as a whole value by setStoryPlayCount, while the pause, save and share counts grow by
     * one per call.
     */
    private int storyPlayCount;
    private int storyPauseCount;
    private int storyShareCount;
    private String watermark = "N/A";
    private int customActionCount;

    /**
     * Numeric fields start at zero and the flags at false.
     */
    public StoryEditorBroadcastEvent()
    {}

    // no-op
    private void log(String message)
    {
    }

    // statistic events

    public void setContentLength(long contentLength)
    {
        this.contentLength = contentLength;
        
        log("contentLength = " + contentLength);
    }

    public void setItemCount(int itemCount)
    {
        // itemCount, photoCount and videoCount are stored independently; nothing here checks that
        // photos plus videos equals items.
        this.itemCount = itemCount;

        log("itemCount = " + itemCount);
    }

    public void setPhotoCount(int photoCount)
    {
        this.photoCount = photoCount;

        log("photoCount = " + photoCount);
    }

    public void setVideoCount(int videoCount)
    {
        this.videoCount = videoCount;

        log("videoCount = " + videoCount);
    }

    public long getContentLength()
    {
        return contentLength;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public int getPhotoCount()
    {
        return photoCount;
    }

    public int getVideoCount()
    {
        return videoCount;
    }

    // count events

    public void incrementNavigateToTitleCount()
    {
        navigateToTitleCount++;

        log("inc navigateToTitleCount = " + navigateToTitleCount);
    }

    public void setCoverPhotoChanged(boolean coverPhotoChanged)
    {
        // A boolean flag, so repeated edits leave it true rather than counting them; passing false
        // clears it.
        this.coverPhotoChanged = coverPhotoChanged;

        log("coverPhotoChanged = " + coverPhotoChanged);
    }

    public void setTitleEdited(boolean titleEdited)
    {
        this.titleEdited = titleEdited;

        log("titleEdited = " + titleEdited);
    }

    public void setSubtitleEdited(boolean subtitleEdited)
    {
        this.subtitleEdited = subtitleEdited;

        log("subtitleEdited = " + subtitleEdited);
    }

    public void setCoverColorChanged(boolean coverColorChanged)
    {
        this.coverColorChanged = coverColorChanged;

        log("coverColorChanged = " + coverColorChanged);
    }

    public void incrementNavigateToScenesCount()
    {
        navigateToScenesCount++;

        log("inc navigateToScenesCount = " + navigateToScenesCount);
    }

    public void incrementRemovedPhotosCount()
    {
        removedPhotosCount++;

        log("inc removedPhotosCount = " + removedPhotosCount);
    }

    public void incrementRemovedVideosCount()
    {
        removedVideosCount++;

        log("inc removedVideosCount = " + removedVideosCount);
    }

    public void incrementScenesRearrangedCount()
    {
        scenesRearrangedCount++;

        log("inc scenesRearrangedCount = " + scenesRearrangedCount);
    }

    public void incrementDuplicatedPhotoCount()
    {
        duplicatedPhotoCount++;

        log("inc duplicatedPhotoCount = " + duplicatedPhotoCount);
    }

    public void incrementDuplicatedVideoCount()
    {
        duplicatedVideoCount++;

        log("inc duplicatedVideoCount = " + duplicatedVideoCount);
    }

    /**
     * Counts visits to the filter screen, separately from setSelectedFilter, which keeps only the
     * latest choice.
     */
    public void incrementNavigateToFiltersCount()
    {
        navigateToFiltersCount++;

        log("inc navigateToFiltersCount = " + navigateToFiltersCount);
    }

    public void setSelectedFilter(RealTimesFilter filter)
    {
        // The label is computed first, so a filter without a case in filterLabel throws and the
        // previous selection stays.
        selectedFilter = EventLabels.filterLabel(filter);

        log("selectedFilter = " + selectedFilter);
    }

    public void incrementNavigateToMusicCount()
    {
        navigateToMusicCount++;

        log("inc navigateToMusicCount = " + navigateToMusicCount);
    }

    public void setSelectedMusicSource(@NonNull Theme theme)
    {
        // The theme must not be null, because musicSourceLabel reads its audio id and asset type.
        // A silent track records "No audio".
        selectedMusicSource = EventLabels.musicSourceLabel(theme);

        log("selectedMusicSource = " + selectedMusicSource);
    }

    public void incrementNavigateToEffectsCount()
    {
        navigateToEffectsCount++;

        log("inc navigateToEffectsCount = " + navigateToEffectsCount);
    }

    public void setSelectedEffect(RealTimesTransition transition)
    {
        // Stores the display label, so BAR_SWIPE, for example, is kept as "Domino" and readers
        // never see the enum name.
        selectedEffect = EventLabels.transitionLabel(transition);

        log("selectedEffect = " + selectedEffect);
    }

    public void incrementStorySaveCount()
    {
        storySaveCount++;

        log("inc storySaveCount = " + storySaveCount);
    }

    public void setStoryPlayCount(int storyPlayCount)
    {
        // Replaces the stored count; the caller supplies the running total, so calling it with 3
        // after 5 leaves 3.
        this.storyPlayCount = storyPlayCount;

        log("storyPlayCount = " + storyPlayCount);
    }

    public void incrementStoryPauseCount()
    {
        storyPauseCount++;

        log("inc storyPauseCount = " + storyPauseCount);
    }

    public void incrementStoryShareCount()
    {
        // Each share adds one, so sharing the same story twice records 2.
        storyShareCount++;

        log("inc storyShareCount = " + storyShareCount);
    }

    public void setWatermark(@NonNull String watermark)
    {
        // Any string replaces the "N/A" default and is stored without mapping.
        this.watermark = watermark;

        log("watermarkRemoved = " + watermark);
    }

    public void incrementCustomActionCount()
    {
        customActionCount++;

        log("inc customActionCount = " + customActionCount);
    }

    // accessors

    public boolean isCoverColorChanged()
    {
        return coverColorChanged;
    }

    public boolean isCoverPhotoChanged()
    {
        return coverPhotoChanged;
    }

    public boolean isSubtitleEdited()
    {
        return subtitleEdited;
    }

    public boolean isTitleEdited()
    {
        return titleEdited;
    }

    public int getNavigateToTitleCount()
    {
        return navigateToTitleCount;
    }

    public int getNavigateToScenesCount()
    {
        return navigateToScenesCount;
    }

    public int getRemovedPhotosCount()
    {
        return removedPhotosCount;
    }

    public int getRemovedVideosCount()
    {
        return removedVideosCount;
    }

    public int getScenesRearrangedCount()
    {
        return scenesRearrangedCount;
    }

    public int getDuplicatedPhotoCount()
    {
        return duplicatedPhotoCount;
    }

    public int getDuplicatedVideoCount()
    {
        return duplicatedVideoCount;
    }

    public int getNavigateToFiltersCount()
    {
        return navigateToFiltersCount;
    }

    public String getSelectedFilter()
    {
        // Null if setSelectedFilter was never called.
        return selectedFilter;
    }

    public int getNavigateToMusicCount()
    {
        return navigateToMusicCount;
    }

    public String getSelectedMusicSource()
    {
        // Null if setSelectedMusicSource was never called.
        return selectedMusicSource;
    }

    public int getNavigateToEffectsCount()
    {
        return navigateToEffectsCount;
    }

    public String getSelectedEffect()
    {
        return selectedEffect;
    }

    public int getStorySaveCount()
    {
        return storySaveCount;
    }

    public int getStoryPlayCount()
    {
        // Reflects the last value passed to setStoryPlayCount, not a count of calls.
        return storyPlayCount;
    }

    public int getStoryPauseCount()
    {
        return storyPauseCount;
    }

    public int getStoryShareCount()
    {
        return storyShareCount;
    }

    public String getWatermark()
    {
        return watermark;
    }

    public int getCustomActionCount()
    {
        return customActionCount;
    }

    // copy constructor

    public StoryEditorBroadcastEvent(StoryEditorBroadcastEvent e)
    {
        // Copies every field one by one. The String fields can be shared because Java strings are
        // immutable, so later changes to either object do not affect the other.
        contentLength = e.contentLength;
        itemCount = e.itemCount;
        photoCount = e.photoCount;
        videoCount = e.videoCount;
        navigateToTitleCount = e.navigateToTitleCount;
        coverPhotoChanged = e.coverPhotoChanged;
        // The field order here differs from the declaration order, but each of the 27 fields is
        // still assigned once.
        titleEdited = e.titleEdited;
        subtitleEdited = e.subtitleEdited;
        coverColorChanged = e.coverColorChanged;
        navigateToScenesCount = e.navigateToScenesCount;
        removedPhotosCount = e.removedPhotosCount;
        removedVideosCount = e.removedVideosCount;
        scenesRearrangedCount = e.scenesRearrangedCount;
        duplicatedPhotoCount = e.duplicatedPhotoCount;
        duplicatedVideoCount = e.duplicatedVideoCount;
        navigateToFiltersCount = e.navigateToFiltersCount;
        // Null label strings are copied as null, so an unset selection stays unset in the copy.
        selectedFilter = e.selectedFilter;
        navigateToMusicCount = e.navigateToMusicCount;
        selectedMusicSource = e.selectedMusicSource;
        navigateToEffectsCount = e.navigateToEffectsCount;
        selectedEffect = e.selectedEffect;
        storySaveCount = e.storySaveCount;
        storyPlayCount = e.storyPlayCount;
        storyPauseCount = e.storyPauseCount;
        storyShareCount = e.storyShareCount;
        watermark = e.watermark;
        customActionCount = e.customActionCount;
    }
}
