/*
 * Stores a collage as a story of photo items plus a cell layout and a border overlay list, and
 * saves both as a versioned blob in the THEME property. getLayout loads that blob lazily, reading
 * format versions 1 to 3 (only version 3 also restores the border), and binds the stored item IDs
 * back to this story's items. When there is no usable blob, it builds a layout from the items
 * instead. Edits drop the blob through updateSceneCount or clearSavedLayout, and prepareForSave
 * writes a version 3 blob only when none is stored. getSignature hashes the same serialized form.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.media4.DeviceManager;
import app.media4.RtLog2;

public final class PhotoCollage extends Story {
	public static final MediaProperty themeProperty;

	/**
	 * Cached layout; null until getLayout reads it from the blob or builds one from the items.
	 */
	private PhotoCollageLayout layout;
	/**
	 * Border overlays; set while a version 3 blob is read during getLayout, otherwise created
	 * empty by getBorder.
	 */
	private OverlayList border;

	/**
	 * Uses the ad hoc subtype 16, no flags, and a template layout sized to the first nine distinct
	 * items.
	 */
	public PhotoCollage(@NonNull List<MediaItem> items) {
		this(items, createLayoutFromItems(items), 16, 0);
	}

	@NonNull
	private PhotoCollageLayout createDefaultLayout() {
		PhotoCollageLayout2 in = PhotoCollageTemplates.getInstance()
				.getTemplates(1).get(0);
		PhotoCollageLayout layout = new PhotoCollageLayout(1, in.getAspectRatio());
		layout.setName(in.getName());
		layout.setBorder(in.getBorder());
		layout.setPadding(in.getPadding());

		return layout;
	}

	/**
	 * Gives each cell in turn its stored item if that ID still resolves, otherwise any spare item
	 * that no stored ID names. If the spares run out, the stored layout is replaced by a template
	 * built only from the IDs that still resolve, or by the one-cell default if none do. A
	 * one-cell layout is returned as is. Example: IDs {a, b, x} with items {a, b} binds a and b,
	 * finds no spare for x, and so returns a new two-cell template for a and b.
	 */
	private PhotoCollageLayout bindItemsToLayout(
			@NonNull PhotoCollageLayout layout, @NonNull String[] itemIDs) {

		List<MediaItem> items = getItems();
		Map<String, MediaItem> freeItems = new HashMap<String, MediaItem>(
				items.size());

		for (MediaItem item : items) {
			freeItems.put(item.getGlobalPersistentID(), item);
		}

		// Removing every stored ID leaves only items that no cell asked for, so a spare never
		// duplicates an item bound to another cell.
		for (int i = 0; i < itemIDs.length; i++) {
			freeItems.remove(itemIDs[i]);
		}

		boolean autoFill = false;

		for (int nCell = 0; nCell < itemIDs.length; nCell++) {
			MediaItem item = findItemById(itemIDs[nCell]);

			if (item == null) {
				if (freeItems.isEmpty()) {
					// not enough items left to fill the layout
					autoFill = true;
					break;
				}

				// HashMap iteration order is unspecified, so which spare item lands in the cell is
				// not fixed.
				item = freeItems.values().iterator().next();
				freeItems.remove(item.getGlobalPersistentID());
			}

			PhotoCollageCell cell = layout.getCell(nCell);
			cell.item = item;
		}

		if (autoFill && itemIDs.length > 1) {
			ArrayList<MediaItem> temp = new ArrayList<MediaItem>(
					itemIDs.length);

			for (int i = 0; i < itemIDs.length; i++) {
				MediaItem item = findItemById(itemIDs[i]);
				if (item != null) {
					temp.add(item);
				}
			}

			if (temp.isEmpty()) {
				layout = createDefaultLayout();
			} else {
				layout = PhotoCollageTemplates.getInstance().createLayout(temp);
			}
		}

		return layout;
	}

	/**
	 * Version 1 writes the cell-to-item table before the layout itself, the reverse of versions 2
	 * and 3.
	 */
	private PhotoCollageLayout readLayoutVersion1(
			@NonNull ObjectInputStream stream) throws IOException {
		int cellCount = stream.readInt();
		String[] itemIDs = new String[cellCount];

		for (int i = 0; i < cellCount; i++) {
			int cellID = stream.readInt();
			String itemID = stream.readUTF();

			// The ID goes to the slot named by the written cell index rather than the loop
			// position, so pairs may come in any order; an index outside the count throws
			// ArrayIndexOutOfBoundsException.
			itemIDs[cellID] = itemID;
		}

		PhotoCollageLayout layout = new PhotoCollageLayout(stream);
		return bindItemsToLayout(layout, itemIDs);
	}

	@NonNull
	private static PhotoCollageLayout createLayoutFromItems(
			@NonNull List<MediaItem> items) {
		ArrayList<MediaItem> temp = new ArrayList<MediaItem>(9);

		for (MediaItem item : items) {
			if (!temp.contains(item)) {
				temp.add(item);
			}
			if (temp.size() >= 9) {
				break;
			}
		}

		return PhotoCollageTemplates.getInstance().createLayout(temp);
	}

	@NonNull
	private PhotoCollageLayout deserializeLayout(@NonNull byte[] value)
			throws IOException, ClassNotFoundException {
		ObjectInputStream stream = null;
		try {
			stream = new ObjectInputStream(new ByteArrayInputStream(value));

			int version = stream.readInt();
			switch (version) {
			case 1:
				return readLayoutVersion1(stream);
			case 2:
				return readLayoutVersion2(stream);
			case 3:
				return readLayoutVersion3(stream);
			default:
				throw new IOException("unknown collage version: " + version);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	@NonNull
	private byte[] serializeLayout(@NonNull PhotoCollageLayout layout,
			OverlayList overlays) throws IOException {
		ByteArrayOutputStream output = null;
		ObjectOutputStream stream = null;
		try {
			output = new ByteArrayOutputStream();
			stream = new ObjectOutputStream(output);

			// format version
			stream.writeInt(3);

			overlays.writeOverlays(stream);
			layout.writeTo(stream);

			final int cellCount = layout.getCellCount();
			stream.writeInt(cellCount);

			for (int i = 0; i < cellCount; i++) {
				PhotoCollageCell cell = layout.getCell(i);

				String itemID = "";
				if (cell.item != null) {
					itemID = cell.item.getGlobalPersistentID();
				}

				stream.writeInt(i);
				stream.writeUTF(itemID);
			}

			// Closing flushes the object stream's buffer into the byte array before it is read;
			// setting the reference to null skips the second close in finally.
			stream.close();
			stream = null;

			return output.toByteArray();

		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					;
				}
			}
		}
	}

	/**
	 * Version 2 has the layout ahead of the cell table and no border overlays.
	 */
	private PhotoCollageLayout readLayoutVersion2(
			@NonNull ObjectInputStream stream) throws IOException {
		PhotoCollageLayout layout = new PhotoCollageLayout(stream);

		int cellCount = stream.readInt();
		String[] itemIDs = new String[cellCount];

		for (int i = 0; i < cellCount; i++) {
			int cellID = stream.readInt();
			String itemID = stream.readUTF();

			itemIDs[cellID] = itemID;
		}

		return bindItemsToLayout(layout, itemIDs);
	}

	private PhotoCollageLayout readLayoutVersion3(
			@NonNull ObjectInputStream stream) throws IOException {
		// Sets the border field as a side effect, so getBorder returns the stored border after a
		// load.
		border = new OverlayList(stream);

		PhotoCollageLayout layout = new PhotoCollageLayout(stream);

		int cellCount = stream.readInt();
		String[] itemIDs = new String[cellCount];

		for (int i = 0; i < cellCount; i++) {
			int cellID = stream.readInt();
			String itemID = stream.readUTF();

			itemIDs[cellID] = itemID;
		}

		return bindItemsToLayout(layout, itemIDs);
	}

	/** The number of photos placed in the collage. */
	public int getPhotoCount() {
		return getItems().size();
	}

	/**
	 * Linear search by global persistent ID; returns null when no item matches.
	 */
	public MediaItem findItemById(@NonNull String globalPersistentID) {
		for (MediaItem item : getItems()) {
			if (item.getGlobalPersistentID().equals(globalPersistentID)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Copies the given layout, then empties each cell whose item is no longer in this collage,
	 * with pivot reset to 0 and scale to 1. The border must be fetched first: once layout is set,
	 * getBorder no longer loads the blob, and updateSceneCount deletes it.
	 */
	public void replaceLayout(@NonNull PhotoCollageLayout newLayout) {
		getBorder(); // reads a saved border before the blob is cleared
		this.layout = new PhotoCollageLayout(newLayout);

		final int cellCount = layout.getCellCount();
		for (int i = 0; i < cellCount; i++) {
			PhotoCollageCell cell = layout.getCell(i);
			if (cell.item != null) {
				MediaItem item = findItemById(cell.item
						.getGlobalPersistentID());
				if (item == null) {
					cell.item = null;
					cell.pivotX = 0;
					cell.pivotY = 0;
					cell.scale = 1;
				}
			}
		}

		// Dropping the blob makes the next prepareForSave serialize the new layout.
		updateSceneCount();
	}

	/**
	 * Returns URL-safe, unwrapped Base64 of an MD5 over the serialized layout and border, so equal
	 * layouts with equal assignments give equal strings; any failure yields an empty string.
	 */
	public String getSignature() {
		byte[] data = null;
		try {
			data = serializeLayout(getLayout(), getBorder());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (data != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(data);
				byte[] md5hash = md.digest();

				String hash = Base64.encodeToString(md5hash, Base64.URL_SAFE
						| Base64.NO_WRAP);

				return hash;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	@Override
	public final boolean isPhotoCollage() {
		return true;
	}

	@Override
	public final boolean isPlayable() {
		return true;
	}

	/**
	 * Rebuilds the item list in place, keeping order: each virtual item becomes its device match
	 * when there is one and its secondary item otherwise.
	 */
	public void resolveVirtualItems() {
		List<MediaItem> originals = getItems();
		// Copies the items first, because the live list is cleared and then refilled.
		List<MediaItem> items = new ArrayList<MediaItem>(originals);
		originals.clear();

		for (MediaItem item : items) {
			if (item.isVirtual()) {
				VirtualMediaItem virtualItem = (VirtualMediaItem) item;
				MediaItem match = virtualItem.withDeviceMatch();
				if (match != null) {
					originals.add(match);
				} else {
					originals.add(virtualItem.getSecondaryItem());
				}
			} else {
				originals.add(item);
			}
		}
	}

	@NonNull
	public PhotoCollageLayout getLayout() {
		if (layout == null) {
			byte[] serializedLayout = getValueForBlobProperty(themeProperty);
			if (serializedLayout != null) {
				try {
					layout = deserializeLayout(serializedLayout);
				} catch (Exception e) {
					RtLog2.errorWithCause("RP-Collage", "corrupted layout", e);
					// Deleting the blob keeps the same failure from repeating on the next load.
					setValueForBlobProperty(themeProperty, null);
				}
			}
		}

		if (layout == null) {
			layout = createLayoutFromItems(getItems());
		}

		return layout;
	}

	@NonNull
	public OverlayList getBorder() {
		if (border == null && layout == null) {
			getLayout(); // loads the border from the saved layout, if any
		}

		if (border == null) {
			border = new OverlayList();
		}

		return border;
	}

	/**
	 * Requires layout to be set; the scene count follows the cell count, and the cleared blob
	 * forces the next save to serialize again.
	 */
	public void updateSceneCount() {
		setValueForBlobProperty(themeProperty, null);
		setSceneCount(layout.getCellCount());
	}

	public void clearSavedLayout() {
		setValueForBlobProperty(themeProperty, null);
	}

	@Override
	public void prepareForSave() {
		super.prepareForSave();

		setOwnerID(AppConfig.getSubscriberId());

		if (layout != null) {
			byte[] serializedLayout = getValueForBlobProperty(themeProperty);
			if (serializedLayout == null || serializedLayout.length == 0) {
				try {
					serializedLayout = serializeLayout(layout, getBorder());
					setValueForBlobProperty(themeProperty, serializedLayout);
				} catch (Exception e) {
					RtLog2.errorWithCause("RP-Collage",
							"unable to save layout", e);
				}
			}
		}
	}

	/**
	 * Layout and border are not read here; getLayout and getBorder load them lazily from the blob.
	 */
	public PhotoCollage(PropertyMap private_properties, boolean deep_copy) {
		super(null, private_properties, deep_copy);
	}

	/**
	 * Accepts only subtypes 2 and 16, throwing IllegalArgumentException otherwise, and adds only
	 * the photo items.
	 */
	public PhotoCollage(@NonNull List<MediaItem> items, PhotoCollageLayout layout,
			int wantedSubtype, int flags) {
		super(null, (PropertyMap) null, false);

		if (wantedSubtype != 2 && wantedSubtype != 16) {
			throw new IllegalArgumentException();
		}

		setGroupType(16);
		setGroupSubtype(wantedSubtype);

		for (MediaItem item : items) {
			if (item.isPhoto()) {
				addMediaItem(item);
			}
		}

		this.layout = new PhotoCollageLayout(layout);
		updateSceneCount();

		this.border = new OverlayList();
		// With the blob cleared, the first save writes this layout and the empty border.
		clearSavedLayout();

		Date now = new Date();
		setReleaseDate(now);
		setLastModificationDate(now);

		setDeviceID(DeviceManager.getInstance().findDeviceByFlags(1).getDeviceID());
		setFlags(flags);

		String storyID = null;
		switch (wantedSubtype) {
		case 2:
			// Subtype 2 IDs come from the group start date number, with bit 0x800 of flags
			// choosing the trip prefix, so collages with the same number share an ID. Subtype 16
			// IDs use the current time in milliseconds.
			boolean isTrip = (flags & 0x800) != 0;
			long eventDateNumber = MediaItemGroup.getGroupStartDateNumber(this);
			String prefix = isTrip ? "coll://trip/" : "coll://event/";
			storyID = prefix + eventDateNumber;
			break;
		case 16:
			storyID = "coll://adhoc/" + System.currentTimeMillis();
			break;
		// Unreachable after the subtype check above.
		default:
			throw new AssertionError();
		}

		setPersistentID(storyID);
		setGlobalPersistentID(storyID);

		// Artwork URL is derived from this story and the creation time in milliseconds.
		setArtworkURL(ImageManager.getStoryUrl(this, now.getTime()));
	}

	/**
	 * Layout and border come through the source's getters, so a source that has not loaded them
	 * yet does so before they are copied.
	 */
	public PhotoCollage(@NonNull PhotoCollage source) {
		super(source.getItems(), source.getAllProperties(), true);

		setGroupType(16);
		setGroupSubtype(source.getGroupSubtype());

		this.layout = new PhotoCollageLayout(source.getLayout());
		this.border = new OverlayList(source.getBorder());
	}

	public PhotoCollage(long persistent_id, boolean is_global_id,
			PropertyMap local_properties, @NonNull PropertySet private_properties) {
		super(persistent_id, is_global_id, local_properties, private_properties);

		setGroupType(16);
	}

	static {
		// Blob property that holds the serialized layout.
		themeProperty = new MediaProperty("THEME", 1L);
	}
}
