/*
 * A story group whose theme lives in a field and is read lazily from a Java-serialized blob in the
 * THEME property, or built as a default theme with default audio. Changes to the theme stay in
 * memory until prepareForSave serializes it back into the property map, so callers must run
 * prepareForSave before saving. Groups come from and go back to the SDK's StoryProxy, and
 * getSignature hashes the items and theme choices to name the exported video, which
 * getMostRecentlySavedRealTimesVideo looks up through the library. Composition is handed to the
 * theme, with the two handler interfaces wrapping its listeners.
 */
package com.altarel.IMP.medialibrary;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.URL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.media4.DeviceManager;
import app.media4.RtLog2;

/**
 * A story (group type 8): the group's items played with a theme (music, filter, transitions,
 * chosen scenes). The theme is kept serialized in the THEME column; the scenes the user chose in
 * the older form are kept in SELECTEDITEMINFO until the theme takes them over.
 */
public class RealTimesGroup extends Story {

    /**
     * Each mask is a single distinct bit (23, 24 and 25), so a difference mask from
     * contentValuesEquals can be tested per property with a bitwise AND.
     */
    public static final MediaProperty PROPERTY_LAST_GROUP_PLAYED_DATE = new MediaProperty("LASTGROUPPLAYEDDATE", 0x00800000L);
    public static final MediaProperty PROPERTY_THEME = new MediaProperty("THEME", 0x01000000L);
    public static final MediaProperty PROPERTY_SELECTED_ITEM_INFO = new MediaProperty("SELECTEDITEMINFO", 0x02000000L);

    /**
     * Receives the theme's stage and fraction from resolvePlayableComposition, with this group in
     * place of the theme.
     */
    public interface ProgressHandler {
        void realTimesGroupDidUpdateProgress(RealTimesGroup group, int status, float fraction);
    }

    /**
     * Receives either the finished composition or the error the theme reported.
     */
    public interface CompletionHandler {
        void realTimesGroupDidResolvePlayableComposition(RealTimesGroup group, Composition composition, Throwable error);
    }

    /**
     * Cache of the decoded theme; null until getTheme runs, unless the copy constructor or
     * fromStoryProxy sets it directly.
     */
    private Theme theme;
    /**
     * These four values live only in fields, not in the property map; the id constructor leaves
     * them at 0 or null, and only fromStoryProxy and the copy constructor set them.
     */
    private int storyType;
    private int generationType;
    private String templateName;
    private int numberOfCreatedVideos;
    /**
     * Stays -1 until computeSuggestedDuration is called.
     */
    private long suggestedDuration = -1;
    /**
     * Nesting depth of beginChanges and endChanges calls.
     */
    private int changes;

    public RealTimesGroup(List<MediaItem> items, PropertyMap properties, boolean commitProperty) {
        super(items, properties, commitProperty);
        // Group type is set after the superclass constructor, so every group built from items is
        // type 8.
        setGroupType(8);
    }

    public RealTimesGroup(PropertyMap properties, boolean commitProperty) {
        this(null, properties, commitProperty);
    }

    public RealTimesGroup(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        // No setGroupType here: the type comes from the properties read from the library.
        super(id, dirty, properties, intProperties);
    }

    /**
     * A copy with its own theme, so the copy can be edited without touching the original.
     */
    public RealTimesGroup(RealTimesGroup other) {
        super(other.getItems(), other.getAllProperties(), true);
        // The copy keeps the original's row id, so it refers to the same library row.
        setObjectID(other.getObjectID());
        // Calling getTheme on the original forces its lazy load, so the copy never starts from an
        // unread blob; suggestedDuration and the change depth are not copied and start fresh.
        theme = new Theme(other.getTheme());
        storyType = other.storyType;
        generationType = other.generationType;
        templateName = other.templateName;
        numberOfCreatedVideos = other.numberOfCreatedVideos;
    }

    public static RealTimesGroup fromStoryProxy(StoryProxy proxy) {
        List<MediaItem> items = new ArrayList<>();
        // A proxy without an item list gives a group with no items.
        if (proxy.getMediaItems() != null) {
            for (MediaItemProxy itemProxy : proxy.getMediaItems()) {
                items.add(MediaItem.fromProxy(itemProxy));
            }
        }
        RealTimesGroup group = new RealTimesGroup(items, null, true);
        // The SDK identifier serves as both the persistent and the global persistent id.
        group.setPersistentID(proxy.getIdentifier());
        group.setGlobalPersistentID(proxy.getIdentifier());
        group.setTitle(proxy.getTitle());
        group.storyType = proxy.getStoryType();
        group.generationType = proxy.getGenerationType();
        group.templateName = proxy.getTemplateName();
        group.setGroupSubtype(SUBTYPE_ADHOC);
        // the story is on the local device, as its saved copy is (ShareController.copyGroupWithTitle): shareable
        group.setDeviceID(DeviceManager.getInstance().getDevicesMatching(1).get(0).getDeviceId());
        // the story dates from its media (a saved copy and its exported video take it over)
        group.setReleaseDate(group.getStartDate());
        // Without a proxy theme the field stays null and getTheme builds the default on first use.
        if (proxy.getTheme() != null) {
            group.theme = Theme.fromProxy(proxy.getTheme());
        }
        return group;
    }

    public StoryProxy toStoryProxy() {
        // Uses the type ordinals held in the fields, which are 0 for a group read by id.
        return toStoryProxy(getPersistentID(), storyType, generationType);
    }

    /**
     * The story as the SDK hands it on, under the given identifier, story type and generation
     * type ordinals.
     */
    public StoryProxy toStoryProxy(String identifier, int storyType, int generationType) {
        List<MediaItemProxy> items = new ArrayList<>();
        for (MediaItem item : getItems()) {
            items.add(item.toMediaItemProxy());
        }
        // The auto-title flag travels to the SDK as a boolean.
        boolean autoTitle = (getFlags() & FLAGS_AUTO_GENERATED_DATE_TITLE) != 0;
        // getTheme never returns null, so toProxy always has a theme to convert.
        return new StoryProxy(identifier, getTheme().toProxy(), getTitle(), autoTitle, storyType,
                generationType, templateName, null, items);
    }

    public Theme getTheme() {
        if (theme == null) {
            byte[] blob = getValueForBlobProperty(PROPERTY_THEME);
            if (blob != null) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
                    theme = (Theme) in.readObject();
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    RtLog2.error("RP-MediaLibrary", "stored theme unreadable: " + e);
                }
            }
            // Reached both when no blob exists and when decoding failed.
            if (theme == null) {
                theme = new Theme();
                Theme.initDefaultAudio(theme);
            }
        }
        return theme;
    }

    /**
     * Writes the theme into its column before the group is saved.
     */
    @Override
    public void prepareForSave() {
        super.prepareForSave();
        // On a serialization failure the method returns early, so neither the theme nor the item
        // count is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(getTheme());
        } catch (IOException e) {
            RtLog2.error("RP-MediaLibrary", "theme not serializable: " + e);
            return;
        }
        // Byte arrays compare by identity in equals, so each fresh array counts as a change and
        // marks the object dirty.
        setValueForProperty(bytes.toByteArray(), PROPERTY_THEME);
        setValueForIntProperty(PROPERTY_ITEM_COUNT, getItems().size());
    }

    public void clearOldContentSelectionBlob() {
        // A null value removes the property and records it as changed.
        setValueForProperty(null, PROPERTY_SELECTED_ITEM_INFO);
    }

    public Date getLastPlayedDate() {
        // Also accepts a stored Long of epoch milliseconds, through getValueForDateProperty.
        return getValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE);
    }

    public void setLastPlayedDate(Date date) {
        setValueForDateProperty(PROPERTY_LAST_GROUP_PLAYED_DATE, date);
    }

    public void beginChanges() {
        changes++;
    }

    public void endChanges() {
        // The guard keeps the depth from going below zero on an unmatched end.
        if (changes > 0) {
            changes--;
        }
    }

    public boolean isChanging() {
        // For example begin, begin, end leaves the depth at 1, so the group is still changing.
        return changes > 0;
    }

    @Override
    public boolean isVideoStory() {
        return true;
    }

    public boolean isAdHocRtGroup() {
        return isAdHocStory();
    }

    public boolean getPremiumFlag() {
        return (getFlags() & FLAGS_GROUP_PREMIUM) != 0;
    }

    public void setAndSavePremiumFlag(boolean premium) {
        int flags = getFlags();
        // The flag always changes in memory; it reaches the library only when the group is not ad
        // hoc and has a row id other than 0.
        setFlags(premium ? (flags | FLAGS_GROUP_PREMIUM) : (flags & ~FLAGS_GROUP_PREMIUM));
        if (!isAdHocRtGroup() && getObjectID() != 0) {
            // The theme is serialized first so the save carries the current theme as well.
            prepareForSave();
            MediaLibrary.getInstance().saveEntity(this, null);
        }
    }

    /**
     * Whether the theme uses options that are not free.
     */
    public boolean hasNonFreeOptionsSet() {
        return getPremiumFlag() || (getTheme().getRealTransitionType() != null && getTheme().getRealTransitionType().isPremiumUnlocked());
    }

    public int getPhotoCount() {
        int count = 0;
        for (MediaItem item : getItems()) {
            // Items that are neither photo nor video count toward neither total.
            if (item.isPhoto()) {
                count++;
            }
        }
        return count;
    }

    public int getVideoCount() {
        int count = 0;
        for (MediaItem item : getItems()) {
            if (item.isVideo()) {
                count++;
            }
        }
        return count;
    }

    public RTEventTrackerWrapper.GenerationType getGenerationType() {
        // The ad hoc and saved states override the kind the story was made from.
        if (isAdHocStory()) {
            return RTEventTrackerWrapper.GenerationType.ADHOC;
        }
        if (isSavedStory()) {
            return RTEventTrackerWrapper.GenerationType.SAVED;
        }
        return getBaseType();
    }

    /**
     * The kind of group the story was made from, whatever became of it later.
     */
    public RTEventTrackerWrapper.GenerationType getBaseType() {
        int flags = getFlags();
        // Checks run in order, so a trip that is also featured reports TRIP.
        if ((flags & FLAGS_GROUP_TRIP) != 0) {
            return RTEventTrackerWrapper.GenerationType.TRIP;
        }
        if ((flags & FLAGS_FEATURED) != 0) {
            return RTEventTrackerWrapper.GenerationType.CURATED;
        }
        if ((getGroupSubtype() & SUBTYPE_MASK_SUGGESTED) != 0) {
            return RTEventTrackerWrapper.GenerationType.EVENT;
        }
        if (isAdHocStory()) {
            return RTEventTrackerWrapper.GenerationType.ADHOC;
        }
        return RTEventTrackerWrapper.GenerationType.OTHER;
    }

    public RTEventTrackerWrapper.SelectionType getSelectType() {
        // Either the older selection blob or scene choices in the theme mean the user picked the
        // content.
        if (hasValueForProperty(PROPERTY_SELECTED_ITEM_INFO) || getTheme().hasSceneSelections()) {
            return RTEventTrackerWrapper.SelectionType.USER;
        }
        return RTEventTrackerWrapper.SelectionType.AUTO;
    }

    public String getOriginalGroupTypeName() {
        // For example TRIP becomes "trip", which autoGeneratePidForSaved can put into a saved
        // copy's id.
        return getBaseType().name().toLowerCase();
    }

    /**
     * Gives a saved copy a persistent id of its own, naming the kind of story it was saved from.
     */
    public void autoGeneratePidForSaved(String originalTypeName) {
        setPersistentID("rts://saved/" + originalTypeName + "/" + UUID.randomUUID());
    }

    /**
     * A digest of what the story shows: its items and its theme's choices. Two groups with the same
     * signature make the same video.
     */
    public String getSignature() {
        StringBuilder content = new StringBuilder();
        // The persistent id is part of the content, so the same items under another id give
        // another signature.
        content.append(getPersistentID());
        for (MediaItem item : getItems()) {
            content.append('|').append(item.getGlobalPersistentID());
        }
        Theme t = getTheme();
        content.append('|').append(t.getTargetDuration()).append('|').append(t.getSceneCount())
                .append('|').append(t.getFilterType()).append('|').append(t.getRealTransitionType())
                .append('|').append(t.getPresentationTitle());
        try {
            // SHA-1 gives 20 bytes, written as 40 lowercase hex characters; getBytes with a
            // charset name can throw UnsupportedEncodingException, an IOException, which is why
            // that is caught.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback is the hex of the content's String hash, at most 8 characters.
            return Integer.toHexString(content.toString().hashCode());
        }
    }

    /**
     * The global persistent id the exported video of this story gets.
     */
    public String getGPIDForSavedRealTimes() {
        // The id changes whenever any input to the signature changes, so an edited story maps to a
        // new video id.
        return "rtsvid://" + getSignature();
    }

    public String getGPIDForSavedRealTimes(Composition composition) {
        return getGPIDForSavedRealTimes();
    }

    /**
     * The newest exported video of this story on the devices of the given type mask.
     */
    public MediaItem getMostRecentlySavedRealTimesVideo(int deviceMask) {
        List<String> deviceIds = DeviceManager.getInstance().getDeviceKeysByFlags(deviceMask);
        List<MediaEntity> found = MediaLibrary.getInstance().queryEntitiesQuietly(
                MediaPropertyQuery.forSavedRealTimes(this, deviceIds, null));
        MediaItem newest = null;
        // Entities that are not media items are skipped; among items a later library insertion
        // date replaces the current pick.
        for (MediaEntity entity : found) {
            if (!(entity instanceof MediaItem)) {
                continue;
            }
            MediaItem item = (MediaItem) entity;
            Date date = item.getLibraryInsertionDate();
            if (newest == null || (date != null && newest.getLibraryInsertionDate() != null && date.after(newest.getLibraryInsertionDate()))) {
                newest = item;
            }
        }
        return newest;
    }

    public int getNumberOfCreatedVideos() {
        return numberOfCreatedVideos;
    }

    public void setNumberOfCreatedVideos(int count) {
        numberOfCreatedVideos = count;
    }

    /**
     * An estimate of how long preparing the story's media takes: nothing when all of it is ready.
     */
    public long getEstimatedTimeForResolvingPlayableComposition() {
        List<MediaItem> items = getItems();
        // For example five items with any not ready give 5 × 1000 = 5000.
        return getTheme().allItemsReady(items) ? 0 : items.size() * 1000L;
    }

    public void computeSuggestedDuration(Activity activity) {
        // Copies the theme's target duration.
        suggestedDuration = getTheme().getTargetDuration();
    }

    public long getSuggestedDuration() {
        return suggestedDuration;
    }

    /**
     * Composes the story with its theme; progress and the result come back on the handlers.
     */
    public void resolvePlayableComposition(final ProgressHandler progressHandler, final CompletionHandler completionHandler, Activity activity) {
        // Null handlers make the matching callback do nothing; both callbacks pass this group, not
        // the theme.
        getTheme().composeAsync(this, new Theme.ProgressListener() {
            @Override
            public void onProgressUpdate(Theme theme, int stage, float progress) {
                if (progressHandler != null) {
                    progressHandler.realTimesGroupDidUpdateProgress(RealTimesGroup.this, stage, progress);
                }
            }
        }, new Theme.CompositionCallback() {
            @Override
            public void onCompositionFinished(Theme theme, Composition composition, Throwable throwable) {
                if (completionHandler != null) {
                    completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this, composition, throwable);
                }
            }
        }, activity);
    }

    /**
     * Removes the narration recorded for this story and its file.
     */
    public void deleteAssociatedVoiceNarrationFile() {
        String gpid = getTheme().getVoiceNarrationGpid();
        if (gpid != null) {
            // The narration's global persistent id is read as a URL to find the local file; the
            // result of the delete is not checked.
            java.io.File file = new URL(gpid).toFile();
            if (file != null) {
                file.delete();
            }
            // The theme is cleared only in memory; prepareForSave must run before a save for the
            // change to reach the library.
            getTheme().clearVoiceNarration();
        }
    }
}
