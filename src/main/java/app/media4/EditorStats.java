/*
 * Records counters and flags for one editing session: photo counts, the stickers added,
 * navigation, save, share and reset counts, and which border settings changed. Callers raise
 * counters with the inc methods, set values and flags with the setters, and read them back through
 * the getters. All mutators except setModified and setCloudPhotosAdded also build a message for
 * logEvent, whose body is empty. The fields are plain and unsynchronized.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.realtimes.Sticker;

import java.util.ArrayList;

/**
 * All counters start at zero and all flags at false, the Java defaults. No method lowers an inc
 * counter, so those counters only grow for the life of an instance.
 */
public class EditorStats {

    // Photo count
    private int photoCount;

    // Edit photo count
    private int editPhotoCount;

    // Stickers
    private final ArrayList<String> stickers = new ArrayList<>();

    // Navigation and action counters
    private int navigateToLayoutCount;
    /**
     * Each of these counters changes only through its matching inc method, one step per call.
     */
    private int navigateToStickersCount;
    private int navigateToBordersCount;
    private int saveCount;
    private int smartPositioningCount;
    private int shareCount;
    private int navigateToAddPhotosCount;
    private int resetCount;

    // Whether photos from the cloud were added to the collage
    private boolean cloudPhotosAdded;

    // Custom action count
    private int customActionCount;

    // Borders settings
    private boolean bordersSizeChanged;
    /**
     * Each border flag is set by its own setter, and passing false clears it again.
     */
    private boolean bordersRadiusChanged;
    private boolean bordersColorChanged;
    private boolean bordersTextureChanged;

    // Modified flag
    private boolean modified;

    /**
     * Sets nothing, so every field keeps its default value.
     */
    public EditorStats() {
    }

    /**
     * Every logged mutator builds its message before calling this; because the body is empty,
     * building the string is the only work done.
     */
    private void logEvent(String event) {
        // logging is disabled
    }

    public boolean isBordersColorChanged() {
        return bordersColorChanged;
    }

    public boolean isBordersRadiusChanged() {
        return bordersRadiusChanged;
    }

    public boolean isBordersSizeChanged() {
        return bordersSizeChanged;
    }

    public boolean isBordersTextureChanged() {
        return bordersTextureChanged;
    }

    public boolean isModified() {
        return modified;
    }

    public int getCustomActionCount() {
        return customActionCount;
    }

    /**
     * Overwrites the count rather than adding to it, unlike the inc methods, so calling it with 3
     * and then 5 leaves 5.
     */
    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        logEvent("photoCount = " + this.photoCount);
    }

    public void addSticker(@NonNull Sticker sticker) {
        // A sticker in group "hearts" with id 3 is stored as "hearts:3".
        String s = sticker.getGroupName() + ":" + sticker.getId();
        // Duplicates are kept, so adding the same sticker twice stores two equal entries in order.
        stickers.add(s);
        logEvent("addSticker " + s);
    }

    public void setBordersColorChanged(boolean bordersColorChanged) {
        this.bordersColorChanged = bordersColorChanged;
        logEvent("bordersColorChanged = " + this.bordersColorChanged);
    }

    public int getEditPhotoCount() {
        return editPhotoCount;
    }

    public void setBordersRadiusChanged(boolean bordersRadiusChanged) {
        this.bordersRadiusChanged = bordersRadiusChanged;
        logEvent("bordersRadiusChanged = " + this.bordersRadiusChanged);
    }

    public int getNavigateToBordersCount() {
        return navigateToBordersCount;
    }

    public void setBordersSizeChanged(boolean bordersSizeChanged) {
        this.bordersSizeChanged = bordersSizeChanged;
        logEvent("bordersSizeChanged = " + this.bordersSizeChanged);
    }

    public int getNavigateToLayoutCount() {
        return navigateToLayoutCount;
    }

    public void setBordersTextureChanged(boolean bordersTextureChanged) {
        this.bordersTextureChanged = bordersTextureChanged;
        logEvent("bordersTextureChanged = " + this.bordersTextureChanged);
    }

    public int getNavigateToStickersCount() {
        return navigateToStickersCount;
    }

    /**
     * Not passed to logEvent, unlike the border setters.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getSaveCount() {
        return saveCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public int getSmartPositioningCount() {
        return smartPositioningCount;
    }

    @NonNull
    public ArrayList<String> getStickers() {
        // Returns the internal list itself, so changes the caller makes alter this object's
        // sticker record.
        return stickers;
    }

    public void incCustomActionCount() {
        this.customActionCount++;
        logEvent("inc customActionCount = " + this.customActionCount);

    }

    public void incEditPhotoCount() {
        this.editPhotoCount++;
        logEvent("inc editPhotoCount = " + this.customActionCount);
    }

    public void incNavigateToBordersCount() {
        this.navigateToBordersCount++;
        logEvent("inc avigateToBordersCount = " + this.navigateToBordersCount);
    }

    public void incNavigateToLayoutCount() {
        this.navigateToLayoutCount++;
        logEvent("inc navigateToLayoutCount = " + this.navigateToLayoutCount);
    }

    public void incNavigateToStickersCount() {
        this.navigateToStickersCount++;
        logEvent("inc navigateToStickersCount = " + this.navigateToStickersCount);
    }

    public void incSaveCount() {
        this.saveCount++;
        logEvent("inc saveCount = " + this.saveCount);
    }

    public void incShareCount() {
        this.shareCount++;
        logEvent("inc shareCount = " + this.shareCount);
    }

    public void incSmartPositioningCount() {
        this.smartPositioningCount++;
        logEvent("inc smartPositioningCount = " + this.smartPositioningCount);
    }

    public void incNavigateToAddPhotosCount() {
        this.navigateToAddPhotosCount++;
        logEvent("inc navigateToAddPhotosCount = " + this.navigateToAddPhotosCount);
    }

    public int getNavigateToAddPhotosCount() {
        return navigateToAddPhotosCount;
    }

    public void incResetCount() {
        this.resetCount++;
        logEvent("inc resetCount = " + this.resetCount);
    }

    public int getResetCount() {
        return resetCount;
    }

    /**
     * Like setModified, this setter is not passed to logEvent.
     */
    public void setCloudPhotosAdded(boolean cloudPhotosAdded) {
        this.cloudPhotosAdded = cloudPhotosAdded;
    }

    public boolean isCloudPhotosAdded() {
        return cloudPhotosAdded;
    }
}
