/*
 * Keeps a single-photo story whose view layout and sticker overlays are stored together as one
 * serialized blob under THEME_PROPERTY. getLayout decodes that blob lazily on first use, which
 * also fills the stickers field, and falls back to a layout built from the first item when the
 * blob is absent or unreadable; getStickers relies on that side effect. prepareForSave writes the
 * in-memory layout and stickers back only when the blob is empty, so emptying it (constructor,
 * resetLayout, clearLayout) is what lets a save persist current state. The blob holds a version
 * int, stickers, view state, then a count of index/item-ID pairs.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.media4.DeviceManager;
import app.media4.RtLog2;

public class StickeredPhoto extends Story {
    /**
     * Blob property holding the serialized layout; it is cleared whenever the stored layout should
     * be rewritten on the next save.
     */
    public static final MediaProperty THEME_PROPERTY = new MediaProperty("THEME", 1L);

    private OverlayCollection stickers;
    private PhotoViewState layout;

    public StickeredPhoto(@NonNull MediaItem photo) {
        // Builds an ad hoc story (subtype 16, no flags) whose initial layout shows this photo in
        // its only cell.
        this(photo, layoutForItems(Arrays.asList(new MediaItem[]{photo})), 16, 0);
    }

    @NonNull
    private PhotoViewState newDefaultLayout() {
        return new PhotoViewState(1f);
    }

    /**
     * Points the preset's cell at the items named by the stored IDs. An ID found in this story is
     * used directly; a missing ID is replaced by any item not named by the stored IDs, taken from
     * a HashMap, so the pick has no set order. For example, with items A, B, C and stored ID X, X
     * is not found and one of A, B, C is assigned. Every iteration writes the same single cell, so
     * the last ID wins.
     */
    private PhotoViewState resolveLayout(@NonNull PhotoViewState themePreset, @NonNull String[] itemIDs) {
        List<MediaItem> items = getItems();
        HashMap<String, MediaItem> lookupMap = new HashMap<>(items.size());
        for (MediaItem item : items) {
            lookupMap.put(item.getGlobalPersistentID(), item);
        }

        // Drop items the stored IDs already claim so they are not handed out again as
        // replacements.
        for (String item : itemIDs)
            lookupMap.remove(item); //already used items

        boolean isInvalidPreset = false;
        for (int i = 0; i < itemIDs.length; i++) {
            MediaItem item = findItem(itemIDs[i]);
            if (item == null) {
                // No spare item is left, so the preset cannot be completed; with a single ID the
                // preset is returned as read, without assigning its cell.
                if (lookupMap.isEmpty()) {
                    isInvalidPreset = true;
                    break;
                } else {
                    item = lookupMap.values().iterator().next();
                    lookupMap.remove(item.getGlobalPersistentID());
                }
            }
            themePreset.getCellData().mediaItem = item;
        }
        // stored item IDs could not be matched: fall back to a fresh layout
        if (isInvalidPreset && itemIDs.length > 1) {
            ArrayList<MediaItem> chosenItems = new ArrayList<>(itemIDs.length);
            for (int i = 0; i < itemIDs.length; i++) {
                MediaItem item = findItem(itemIDs[i]);
                if (item != null) {
                    chosenItems.add(item);
                }
            }
            // When no stored ID matches any item a blank default layout replaces the preset;
            // otherwise the layout is rebuilt from the story's first item.
            if (chosenItems.isEmpty()) {
                themePreset = newDefaultLayout();
            } else {
                themePreset = layoutForItems(items);
            }
        }

        return themePreset;
    }

    private PhotoViewState readLayout(@NonNull ObjectInputStream ois) throws IOException {
        // Order must match serializeLayout: stickers first, then view state, then the ID pairs.
        // Reading stickers here assigns the field, which getStickers relies on after getLayout.
        stickers = new OverlayCollection(ois);

        PhotoViewState layout = new PhotoViewState(ois);

        int numberOfItems = ois.readInt();
        String[] itemIDs = new String[numberOfItems];
        for (int i = 0; i < numberOfItems; i++) {
            // Each pair carries its slot index, so IDs are placed by index rather than by read
            // order; a slot with no pair stays null.
            int chosen = ois.readInt();
            itemIDs[chosen] = ois.readUTF();
        }
        layout = resolveLayout(layout, itemIDs);
        return layout;
    }

    @NonNull
    private static PhotoViewState layoutForItems(@NonNull List<MediaItem> items) {

        PhotoViewState layout = new PhotoViewState(1f);
        CellData cellData = layout.getCellData();
        cellData.mediaItem = items.get(0);
        cellData.setBounds(0.0, 0.0, 0.0, 0.0);

        return layout;
    }

    @NonNull
    private PhotoViewState deserializeLayout(@NonNull byte[] compressedData) throws IOException, ClassNotFoundException {
        PhotoViewState loadedLayout = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(compressedData));
            int version = ois.readInt();
            if (version == 1) {
                loadedLayout = readLayout(ois);
            } else {
                throw new IOException("unknown photo stickered: " + version);
            }
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        }
        return loadedLayout;
    }

    @NonNull
    private byte[] serializeLayout(@NonNull PhotoViewState viewState, OverlayCollection stickers) throws IOException {
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            final int version = 1;
            oos.writeInt(version);
            stickers.write(oos);
            viewState.write(oos);

            // Only the one cell is written, always as slot 0, with an empty ID when the cell has
            // no item.
            int numberOfItems = 1;
            oos.writeInt(numberOfItems);
            MediaEntity item = viewState.getCellData().mediaItem;
            String serializedPreview = item != null ? item.getGlobalPersistentID() : "";
            int index = 0;
            oos.writeInt(index);
            oos.writeUTF(serializedPreview);

            // Closing before toByteArray flushes ObjectOutputStream's buffered data into baos;
            // without it the returned bytes could be incomplete.
            oos.close();
            return baos.toByteArray();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Linear scan by global persistent ID; returns null when no item matches.
     */
    public MediaItem findItem(@NonNull String itemID) {
        List<MediaItem> items = getItems();
        for (MediaItem item : items) {
            if (item.getGlobalPersistentID().equals(itemID)) {
                return item;
            }
        }
        return null;
    }

    @NonNull
    public PhotoViewState getLayout() {
        // Decoded at most once per instance; later changes to the blob are not re-read while the
        // field is set.
        if (layout == null) {
            byte[] serializedData = getValueForBlobProperty(THEME_PROPERTY);
            if (serializedData != null) {
                try {
                    layout = deserializeLayout(serializedData);
                } catch (Exception e) {
                    RtLog2.errorWithCause("RP-Collage", "corrupted layout", e);
                    // Dropping the unreadable blob lets the fallback layout below be written on
                    // the next save instead.
                    setValueForBlobProperty(THEME_PROPERTY, null);
                }
            }
        }

        if (layout == null) {
            layout = layoutForItems(getItems());
        }
        return layout;
    }

    @NonNull
    public OverlayCollection getStickers() {
        // When both are unset, loading the layout may also fill stickers from the blob; if the
        // layout came from the fallback or was already set, an empty collection is created below.
        if (stickers == null && layout == null) {
            getLayout();
        }

        if (stickers == null) {
            stickers = new OverlayCollection();
        }

        return stickers;
    }

    @Override
    public final boolean isPlayable() {
        return true;
    }

    @Override
    public final boolean isStickeredPhoto() {
        return true;
    }

    public void resetLayout() {
        // Emptying the blob makes the next prepareForSave write the in-memory layout; the scene
        // count goes back to 1.
        setValueForBlobProperty(THEME_PROPERTY, null);
        setSceneCount(1);
    }

    public void clearLayout() {
        // Same as resetLayout but leaves the scene count unchanged.
        setValueForBlobProperty(THEME_PROPERTY, null);
    }

    @Override
    public void prepareForSave() {
        setOwnerID(AppConfig.getSubscriberId());
        // Only a loaded layout is saved, and only into an empty blob, so an edited layout is
        // persisted only after resetLayout or clearLayout; a failure is logged and the blob left
        // as it was.
        if (layout != null) {
            byte[] serializedData = getValueForBlobProperty(THEME_PROPERTY);
            if (serializedData == null || serializedData.length == 0) {
                try {
                    setValueForBlobProperty(THEME_PROPERTY, serializeLayout(layout, getStickers()));
                } catch (Exception e) {
                    RtLog2.errorWithCause("RP-Collage", "unable to save layout", e);
                }
            }
        }
    }

    protected StickeredPhoto(MediaItem photo, PhotoViewState layout, int subtype, int flags) {
        super(null, null, false);
        // Only subtypes 2 and 16 are accepted; the switch below relies on this.
        if (subtype != 2 && subtype != 16) {
            throw new IllegalArgumentException();
        }
        setGroupType(32);
        setGroupSubtype(subtype);
        addMediaItem(photo);

        // The layout is copied, then the blob is cleared so the first save writes this layout
        // together with the empty stickers.
        this.layout = new PhotoViewState(layout);
        resetLayout();

        stickers = new OverlayCollection();
        clearLayout();

        Date currentTime = new Date();
        setReleaseDate(currentTime);
        setLastModificationDate(currentTime);
        setDeviceID(DeviceManager.getInstance().findDeviceByFlags(1).getDeviceID());
        setFlags(flags);

        String prefix;
        switch (subtype) {
            case 2:
                final boolean isTrip = (flags & 0x800) != 0;
                long startTime = MediaItemGroup.getGroupStartDateNumber(this);
                prefix = isTrip ? "stickp://trip/" : "stickp://event/";
                prefix += startTime;
                break;

            case 16:
                // Ad hoc IDs append the current time in milliseconds.
                prefix = "stickp://adhoc/" + System.currentTimeMillis();
                break;

            default:
                throw new AssertionError(); //should not get here, illegal parameter exception already thrown
        }
        // The same string serves as both the local and the global persistent ID.
        setPersistentID(prefix);
        setGlobalPersistentID(prefix);
        setArtworkURL(ImageManager.getStoryUrl(this, currentTime.getTime()));
    }

    public StickeredPhoto(@NonNull StickeredPhoto other) {
        // Copies items and properties, then deep-copies layout and stickers; calling
        // other.getLayout may first decode the other story's blob.
        super(other.getItems(), other.getAllProperties(), true);
        setGroupType(32);
        setGroupSubtype(other.getGroupSubtype());
        layout = new PhotoViewState(other.getLayout());
        stickers = new OverlayCollection(other.getStickers());
    }

    public StickeredPhoto(PropertyMap properties, boolean readOnly) {
        super(null, properties, readOnly);
    }

    /**
     * Layout and stickers stay null here, so the first getLayout or getStickers call decodes them
     * from THEME_PROPERTY.
     */
    public StickeredPhoto(long pid, boolean readOnly, PropertyMap properties, @NonNull PropertySet items) {
        super(pid, readOnly, properties, items);
        setGroupType(32);
    }
}
