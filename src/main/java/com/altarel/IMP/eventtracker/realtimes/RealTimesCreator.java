/*
 * A plain mutable record of one player session. Each field has a setter that stores the value as
 * given and a getter that returns it. Counts start at 0, flags at false, and the enum and string
 * fields at null until they are set. Several getters use names other than their fields, so find a
 * value by the getter's body rather than by its name.
 */
package com.altarel.IMP.eventtracker.realtimes;

/**
 * What the user did with a story in the player, reported once when the player closes.
 */
public class RealTimesCreator {
    /**
     * Read back by getGenerationType.
     */
    private RTEventTrackerWrapper.GenerationType generationType;
    /**
     * Read back by getSelectionType, not by a getter named after the field.
     */
    private RTEventTrackerWrapper.SelectionType selectType;
    /**
     * Uses the same enum as generationType; hasBaseType tells whether it holds a non-null value.
     */
    private RTEventTrackerWrapper.GenerationType baseType;
    /**
     * Read back by getSourceId.
     */
    private String persistentId;
    private boolean saved;
    private boolean savedAs;
    /**
     * Read back by getEdit.
     */
    private boolean subtitleUsed;
    private boolean editSlideTitle;
    private boolean editSlideDescription;
    private boolean hasWatermark;
    /**
     * Read back by getRemix.
     */
    private int remixCount;
    private int selectContentCount;
    private int selectFilterCount;
    private int selectMusicCount;
    private int selectTransitionCount;
    private int videoPlayCount;
    /**
     * photoCount and videoCount are summed by getContentLength; itemCount is stored separately and
     * is never derived from them.
     */
    private int photoCount;
    private int videoCount;
    private int itemCount;
    private int trimCount;
    /**
     * Read back by getCopySceneCount.
     */
    private int duplicateSceneCount;
    /**
     * The four selected and deselected counts are read back by getAddPhoto, getAddVideo,
     * getRemovePhoto and getRemoveVideo.
     */
    private int selectedPhotoCount;
    private int selectedVideoCount;
    private int deselectedPhotoCount;
    private int deselectedVideoCount;
    private String musicType;
    /**
     * Read back by getFilter.
     */
    private String theme;
    private String transition;

    /**
     * Setters assign without any check, so a negative count or a null string is stored and later
     * returned as it is.
     */
    public void setGenerationType(RTEventTrackerWrapper.GenerationType generationType) { this.generationType = generationType; }
    public void setSelectType(RTEventTrackerWrapper.SelectionType selectType) { this.selectType = selectType; }
    public void setBaseType(RTEventTrackerWrapper.GenerationType baseType) { this.baseType = baseType; }
    public void setPersistentId(String persistentId) { this.persistentId = persistentId; }
    public void setSaved(boolean saved) { this.saved = saved; }
    public void setSavedAs(boolean savedAs) { this.savedAs = savedAs; }
    public void setSubtitleUsed(boolean subtitleUsed) { this.subtitleUsed = subtitleUsed; }
    public void setEditSlideTitle(boolean editSlideTitle) { this.editSlideTitle = editSlideTitle; }
    public void setEditSlideDescription(boolean editSlideDescription) { this.editSlideDescription = editSlideDescription; }
    public void setHasWatermark(boolean hasWatermark) { this.hasWatermark = hasWatermark; }
    public void setRemixCount(int remixCount) { this.remixCount = remixCount; }
    public void setSelectContentCount(int count) { this.selectContentCount = count; }
    public void setSelectFilterCount(int count) { this.selectFilterCount = count; }
    public void setSelectMusicCount(int count) { this.selectMusicCount = count; }
    public void setSelectTransitionCount(int count) { this.selectTransitionCount = count; }
    public void setVideoPlayCount(int count) { this.videoPlayCount = count; }
    public void setPhotoCount(int photoCount) { this.photoCount = photoCount; }
    public void setVideoCount(int videoCount) { this.videoCount = videoCount; }
    public void setItemCount(int itemCount) { this.itemCount = itemCount; }
    public void setTrimCount(int trimCount) { this.trimCount = trimCount; }
    public void setDuplicateSceneCount(int count) { this.duplicateSceneCount = count; }
    public void setSelectedPhotoCount(int count) { this.selectedPhotoCount = count; }
    public void setSelectedVideoCount(int count) { this.selectedVideoCount = count; }
    public void setDeselectedPhotoCount(int count) { this.deselectedPhotoCount = count; }
    public void setDeselectedVideoCount(int count) { this.deselectedVideoCount = count; }
    public void setMusicType(String musicType) { this.musicType = musicType; }
    public void setTheme(String theme) { this.theme = theme; }
    public void setTransition(String transition) { this.transition = transition; }

    public RTEventTrackerWrapper.GenerationType getGenerationType() { return generationType; }
    public RTEventTrackerWrapper.SelectionType getSelectionType() { return selectType; }
    public RTEventTrackerWrapper.GenerationType getBaseType() { return baseType; }
    /**
     * True after setBaseType stored a non-null value; passing null again makes it false.
     */
    public boolean hasBaseType() { return baseType != null; }
    public String getSourceId() { return persistentId; }
    public boolean getSaved() { return saved; }
    public boolean getSavedAs() { return savedAs; }
    /**
     * The select and remix getters drop the Count suffix that their fields carry.
     */
    public int getSelectContent() { return selectContentCount; }
    public int getRemix() { return remixCount; }
    public int getSelectFilter() { return selectFilterCount; }
    public int getSelectMusic() { return selectMusicCount; }
    public int getSelectTransition() { return selectTransitionCount; }
    public int getVideoPlay() { return videoPlayCount; }
    /**
     * Read from musicType.
     */
    public String getMusic() { return musicType; }
    public int getVideoCount() { return videoCount; }
    public int getPhotoCount() { return photoCount; }
    public int getItemCount() { return itemCount; }
    /** The story's filter (its look). */
    public String getFilter() { return theme; }
    public String getTransition() { return transition; }
    /** Whether the title slide's text was used. */
    public boolean getEdit() { return subtitleUsed; }
    /** The number of scenes the story shows. */
    public int getContentLength() { return photoCount + videoCount; }
    public int getTrimCount() { return trimCount; }
    public int getCopySceneCount() { return duplicateSceneCount; }
    public boolean getEditSlideTitle() { return editSlideTitle; }
    public boolean getEditSlideDescription() { return editSlideDescription; }
    public boolean getWatermark() { return hasWatermark; }
    public int getAddPhoto() { return selectedPhotoCount; }
    public int getAddVideo() { return selectedVideoCount; }
    public int getRemovePhoto() { return deselectedPhotoCount; }
    public int getRemoveVideo() { return deselectedVideoCount; }
}
