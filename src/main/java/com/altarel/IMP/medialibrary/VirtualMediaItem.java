/*
 * Groups several MediaItem records for the same media into one item, keeping them in an array
 * ordered by descending sort rank and answering reads from them. Most value getters scan the items
 * in that order, skip any whose isUpdatesEnabled is true, and return the first non-null or
 * non-zero value. Bit-mask getters combine every item with OR, and setters pass the value on to
 * every item. Insertion and removal also keep two shared references current, primaryItem and
 * secondaryItem, chosen by device-type bits. Several getters prefer one of these two references
 * over the array scan.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import com.altarel.realtimes.Signature;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public final class VirtualMediaItem extends MediaItem
{
	/**
	 * Slots from itemCount up to items.length are spare capacity; only indices below itemCount are
	 * read.
	 */
	private MediaItem[] items;
	private int itemCount;
	/**
	 * Set to an item whose device-type mask has any bit of 0x8403; stays null when no item has
	 * one.
	 */
	private MediaItem primaryItem;
	/**
	 * Set to an item whose device-type mask has bit 8; read by getPreferredStringProperty,
	 * getFileSize and the curated-score getters.
	 */
	private MediaItem secondaryItem;

	VirtualMediaItem(int initialItemAllocationSize)
	{
		// items are kept ordered by descending sort rank
		this.items = new MediaItem[initialItemAllocationSize];
	}
	
	VirtualMediaItem()
	{
		this(4);
	}
	
	public VirtualMediaItem(@NonNull MediaItem item)
	{
		this.items = new MediaItem[1];
		
		addItem(item);
	}
	
	/**
	 * The array is sized to the list, but items whose object ID is already present are skipped, so
	 * itemCount can end up below _items.size(); an empty list gives a zero-length array that grows
	 * on the first add.
	 */
	public VirtualMediaItem(@NonNull List<MediaItem> _items)
	{
		this.items = new MediaItem[_items.size()];
		for (MediaItem item : _items)
		{
			addItem(item);
		}
	}
	
	/**
	 * Returns primaryItem without checking any device, so the result is null when no item carries
	 * a primary device-type bit.
	 */
	@Override
	public MediaItem withDeviceMatch()
	{
		return primaryItem;
	}
	
	public void refresh()
	{
	}
	
	/**
	 * Gets the secondary item, if there is one.
	 */
	public MediaItem getSecondaryItem()
	{
		return this.secondaryItem;
	}
	
	
	@Override
	public boolean isVirtual()
	{
		return true;
	}
	
	@Override
	public URL getArtistArtworkUrl()
	{
		return getFirstUrlProperty(artistArtworkUrl);
	}
	
	/*
	 * For the provided property, prefers the value of the secondary item, then falls back to the other items.
	 */
	public String getPreferredStringProperty(MediaProperty propertyName)
	{
		String result = null;
		MediaItem secondary = getSecondaryItem();
		if (secondary != null && !secondary.isUpdatesEnabled())
		{
		    // Skip the secondary item when share state bit 4 is set without bit 1.
		    int shareState = secondary.getShareState();
		    // Example: share state 5 (bits 4 and 1) or 0 reads the secondary item, while 4 alone
		    // skips it and falls through to the ranked scan.
		    if ((shareState & 4) != 4 || (shareState & 1) == 1)
		    {
		        result =  secondary.getValueForStringProperty(propertyName);
		    }
		}

		if (result == null)
		{
		    // Uses this class's override, so this scan skips items with updates enabled and runs
		    // in rank order.
		    result = getValueForStringProperty(propertyName);
		}

		return result;
	}
	
	/**
	 * The secondary item overrides the four score getters below only when it reports isCurated;
	 * otherwise the inherited values are used.
	 */
	private boolean hasUsableSecondary()
	{
		MediaItem secondary = getSecondaryItem();
		return (secondary != null && secondary.isCurated());
	}
	
	@Override
	public float getSharpness()
	{
		if (hasUsableSecondary())
		{
			return getSecondaryItem().getSharpness();
		}

		return super.getSharpness();
	}

	@Override
	public Signature getSignature() 
	{
		if (hasUsableSecondary()) 
		{
			return getSecondaryItem().getSignature();
		}

		return super.getSignature();
	}
	
	@Override
	public float getVivacity()
	{
		if (hasUsableSecondary())
		{
			return getSecondaryItem().getVivacity();
		}

		return super.getVivacity();
	}
	
	@Override
	public float getFaces()
	{
		if (hasUsableSecondary())
		{
			return getSecondaryItem().getFaces();
		}

		return super.getFaces();
	}

	/**
	 * Items added here get updates disabled, which keeps them visible to the ranked value scans.
	 */
	public boolean addItem(MediaItem item)
	{
		return addItemAt(item, false);
	}

	/**
	 * Matches with equals, unlike insertItem, which detects duplicates by object ID; only the
	 * first equal item is removed.
	 */
	protected void removeItem(MediaItem item)
	{
		// Linear search for item in order to find its index so it can be moved out of the array.
		int indexToRemove = -1;
		for (int i = 0; i < itemCount; i++)
		{
			if (this.items[i].equals(item))
			{
				indexToRemove = i;
				break;
			}
		}

		if (indexToRemove >= 0)
		{
			int len = itemCount - indexToRemove - 1;
			if (len > 0)
			{
				System.arraycopy(this.items, indexToRemove + 1, this.items, indexToRemove, len);
			}

			itemCount--;

			// Recompute the primary and secondary items from the remaining items.
			primaryItem = null;
			secondaryItem = null;

			// Scans in rank order and tests both roles independently, so one item can become both
			// primary and secondary here.
			for(int i = 0; i < itemCount; i++) {
				if (primaryItem == null && (items[i].getDeviceTypeMask() & 0x8403) != 0) {
					primaryItem = items[i];
				}
				if (secondaryItem == null && (items[i].getDeviceTypeMask() & 8) != 0) {
					 secondaryItem = items[i];
				}
			}

		}
	}
	
	/**
	 * Returns the sort rank of the item based on its device type and update state.
	 */
	private int getSortRank(MediaItem mediaItem)
	{
		// Example: an item with mask 8 and updates disabled ranks 10 * 10 + 5 = 105; mask 1 with
		// updates enabled ranks 110.
		int key = 0;
		// Only these exact mask values score; a mask with several bits set, such as 3, scores 0
		// before the updates bonus.
		switch(mediaItem.getDeviceTypeMask())
		{
			case 1:
			case 2:
				key = 11;
				break;
			case 8:
				key = 10;
				break;
			case 512:
				key = 3;
				break;
			case 4096:
				key = 1;
				break;
		}

		key *= 10;

		// Items without updates enabled rank higher
		if (!mediaItem.isUpdatesEnabled())
		{
			key += 5;
		}

		return key;
	}

	protected boolean addItemAt(@NonNull MediaItem mediaItem, boolean isSingleUser)
	{
		return insertItem(mediaItem, isSingleUser);
	}
	
	/**
	 * Can only add unique media items, though does not verify the same content is not already represented by another reference.
	 */
	private boolean insertItem(@NonNull MediaItem mediaItem, boolean isSingleUser)
	{
		// Returns false without changing anything when an item with the same object ID is already
		// held.
		long objectID = mediaItem.getObjectID();
		for (int i = 0; i < itemCount; i++)
		{
			if (this.items[i].getObjectID() == objectID)
			{
				return false;
			}
		}
		
		// Insert so that the items stay ordered by descending sort rank.
		int key = getSortRank(mediaItem);
		int itemIndex = 0;
		// Ranks are recomputed from each item's current state on every insertion. Example:
		// existing ranks 115, 105, 35 and a new rank of 105 give index 2, so an item goes after
		// existing items of equal rank.
		for (int index = 0; index < itemCount && key <= getSortRank(items[index]); index++)
		{
			itemIndex++;
		}

		// Place the item after a neighbour from the same device.
		if (isSingleUser && (itemIndex < (itemCount - 1)) && items[itemIndex].getDeviceID().equals(mediaItem.getDeviceID()))
			itemIndex++;
		
		// Capacity grows by two slots at a time, so a zero-length array becomes length 2 on the
		// first add.
		if (itemCount == items.length)
		{
			// grow the underlying array
			MediaItem[] newItems = new MediaItem[items.length + 2];
			System.arraycopy(this.items, 0, newItems, 0, this.items.length);
			this.items = newItems;
		}
		
		// Shift down the items at and after the index where new items is to be inserted so there is space
		// for this item to be positioned.
		if (itemIndex < itemCount)
		{
			// Shifts the tail one slot right to open itemIndex; with itemIndex equal to itemCount,
			// nothing moves and the item is appended.
			System.arraycopy(this.items, itemIndex, this.items, itemIndex + 1, itemCount - itemIndex);					
		}

		// Else will add to the end of the list
		this.items[itemIndex] = mediaItem;

		// The update state is set after the new item's rank is taken, so its rank reflects the
		// state it had before insertion.
		mediaItem.setUpdatesEnabled(isSingleUser);
		
		itemCount++;

		// Because of the else below, an item that has just become primary is not also taken as
		// secondary here, although removeItem may assign both roles to one item.
		int deviceTypeMask = mediaItem.getDeviceTypeMask();

		// Set the primary reference to this item if it is of one of the primary device types.
		if (primaryItem == null && (deviceTypeMask & 0x8403) != 0)
		{
			primaryItem = mediaItem;
		}
		else
		{
			if (secondaryItem == null && (deviceTypeMask & 8) != 0)
				secondaryItem = mediaItem;
		}
		
		return true;
	}

	/**
	 * Disables updates on items matching none of the given device types.
	 * Returns whether any item matches one of them.
	 */
	boolean restrictToDeviceTypes(int deviceTypesMask)
	{
		// Example: a mask of 8 disables updates on items whose masks are 1 and 512, keeps the item
		// with mask 8, and returns true.
		int foundDeviceMask = 0;
		for (int i = 0; i < itemCount; i++)
		{
			MediaItem mediaItem = items[i];
			int deviceTypeMask = mediaItem.getDeviceTypeMask();
			int matched = deviceTypeMask & deviceTypesMask;
			if (matched == 0)
			{
				mediaItem.setUpdatesEnabled(false);
			}

			foundDeviceMask |= deviceTypeMask;
		}

		// foundDeviceMask is the OR of all masks, so the result is true if at least one item
		// shares a bit with deviceTypesMask; with no items it is false.
		return !((deviceTypesMask & foundDeviceMask) == 0);
	}
	
	@Override
	public int getMediaType()
	{
		// Unlike the value scans, this OR includes items with updates enabled; with no items the
		// result is 0.
		int mediaTypeMask = 0;
		for (int i = 0; i < itemCount; ++i)
		{
			mediaTypeMask |= items[i].getMediaType();
		}
		
		return mediaTypeMask;
	}
	
	@Override
	public VirtualMediaItem getVirtualItem()
	{
		return null;
	}
	
	@Override
	public int getPlayCount()
	{
		// Adds every item's count, whatever its update state.
		int sum = 0;
		for (int i = 0; i < itemCount; ++i)
		{
			sum += items[i].getPlayCount();
		}
		
		return sum;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Two virtual items are equal when they hold the same number of items and each local item
		// equals some item of the other, whatever their order.
		if (obj == null)
		{
			return false;
		}
		
		if (obj == this)
		{
			return true;
		}
		
		if (!(obj instanceof VirtualMediaItem))
		{
			return false;
		}

		// Count the local items that have a match among the other item's items.
		int matchCount = 0;
		VirtualMediaItem otherItem = (VirtualMediaItem)obj;
		MediaItem[] otherItems = otherItem.items;
		MediaItem[] localItems = this.items;
		
		if (localItems == null && otherItems == null)
		{
			return true;
		}
		
		if ((localItems == null && otherItems != null) ||
				(localItems != null && otherItems == null) ||
				(this.itemCount != otherItem.itemCount))
		{
			return false;
		}
		
		// A local item counts once even if several other items equal it, so duplicates that are
		// equal but have different object IDs can make unequal groups compare equal.
		for (int i = 0; i < this.itemCount; ++i)
		{
			MediaObject localEntry = localItems[i];
			for (int j = 0; j < otherItem.itemCount; ++j)
			{
				if (localEntry.equals(otherItems[j]))
				{
					++matchCount;
					break;
				}
			}
		}
		
		return matchCount == this.itemCount;
	}
	
	@Override
	public PropertyMap getAllProperties()
	{
		// Start from this item's own values, then add the virtualized values of all properties of the contained items
		PropertyMap combinedProperties = new PropertyMap(getValues());
		
		// Collects property keys only; the values are resolved afterwards through the virtual
		// getter so the preference rules apply.
		Collection<MediaProperty> visitedProperties = new HashSet<>();
		
		// Gather the properties of all contained items
		for (int i = 0; i < itemCount; ++i)
		{
			PropertyMap pm = items[i].getAllProperties();
			if (pm == null)
			{
				continue;
			}
			
			for (MediaProperty property : pm)
			{
				visitedProperties.add(property);
			}
		}
		
		// For each property found use the virtual getValue to get the correct property value and include in the property bag
		for (MediaProperty property : visitedProperties)
		{
			// Null results are skipped, so the base values from getValues stay for those
			// properties.
			Object value = getValueForProperty(property);
			if (value != null)
			{
				combinedProperties.put(property, value);
			}
		}
		
		return combinedProperties;
	}
	
	@Override
	public String getDeviceID()
	{
		// Returns the device ID of the highest-ranked item that has one, including items with
		// updates enabled.
		String id;
		for (int i = 0; i < itemCount; ++i)
		{
			id = items[i].getDeviceID();
			if (id != null)
			{
				return id;
			}
		}
		
		return null;
	}
	
	@Override
	public int getDeviceTypeMask()
	{
		int mask = 0;
		for (int i = 0; i < itemCount; ++i)
		{
			mask |= items[i].getDeviceTypeMask();
		}
		
		return mask;
	}
	
	@Override
	public long getFileSize()
	{
		// Applies the same secondary-item share-state test as getPreferredStringProperty, but
		// takes the value only when it is a Long.
		Long size = null;
		MediaItem secondary = getSecondaryItem();
		if (secondary != null && !secondary.isUpdatesEnabled())
		{
		    // Skip the secondary item when share state bit 4 is set without bit 1.
		    int shareState = secondary.getShareState();
		    if ((shareState & 4) != 4 || (shareState & 1) == 1)
		    {
		    	Object secondaryFileSize = secondary.getValueForProperty(fileSize);
		    	if (secondaryFileSize instanceof Long)
		    	{
		    		size = (Long) secondaryFileSize;
				}
		    }
		}

		// The fallback returns 0 when no item without updates enabled has a non-zero size.
		return (size != null) ? size : getValueForLongProperty(fileSize);
	}

	@Override
	public List<String> getGroupPersonIds()
	{
		// Merges IDs in first-seen order and drops duplicates with a linear contains check.
		List<String> ids = new ArrayList<>();
		List<String> idsFromItem;

		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			idsFromItem = item.getGroupPersonIds();
			if (idsFromItem != null)
			{
				for(String id : idsFromItem)
				{
					if (!ids.contains(id))
						ids.add(id);
				}
			}
		}
		return ids;
	}

	@Override
	public int getFlags()
	{
		int flags = 0;
		for (int i = 0; i < itemCount; ++i)
		{
			flags |= items[i].getFlags();
		}
		
		return flags;
	}
	
	public List<MediaItem> getItems() 
	{
		// The list is a new copy of the references, so changing it does not change this item.
		List<MediaItem> list = new ArrayList<>(this.items.length);
		for(int i = 0; i < this.itemCount; i++)
			list.add(this.items[i]);
		return list;
	}
	
	@Override
	public Date getLastModificationDate()
	{
		// Reads from every item, including those with updates enabled, and keeps the latest date.
		return getLatestDateProperty(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
	}
	
	@Override
	public Date getLastPlayedDate()
	{
		return getLatestDateProperty(lastPlayedDate);
	}

	/**
	 * Returns the latest library auto insertion date among the contained items.
	 */
	@Override
	public Date getLibraryAutoInsertionDate()
	{
		// Keeps the latest non-null date; a leading null is replaced by the next item's value, so
		// the result is null only when no item has a date.
		Date latestDate = null;
		for (int i = 0; i < itemCount; i++)
		{
			Date itemDate = items[i].getLibraryAutoInsertionDate();
			if (latestDate == null || (itemDate != null && latestDate.before(itemDate)))
				latestDate = itemDate;
		}

		return latestDate;
	}
	
	@Override
	public Date getLibraryInsertionDate()
	{
		// Prefers the primary item's date and then an earlier one from the secondary item, before
		// scanning for the earliest date.
		return getEarliestDateOfItems(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
	}

	/**
	 * Returns the latest library manual insertion date among the contained items.
	 */
	@Override
	public Date getLibraryManualInsertionDate()
	{
		Date latestDate = null;
		for (int i = 0; i < itemCount; i++)
		{
			Date itemDate = items[i].getLibraryManualInsertionDate();
			if (latestDate == null || (itemDate != null && latestDate.before(itemDate)))
				latestDate = itemDate;
		}

		return latestDate;
	}
	
	@Override
	public String getLocationCity()
	{
		return getPreferredStringProperty(MediaEntity.PROPERTY_LOCATION_CITY);
	}
	
	@Override
	public String getLocationCountry()
	{
		return getPreferredStringProperty(MediaEntity.PROPERTY_LOCATION_COUNTRY);
	}
	
	@Override
	public String getLocationName()
	{
		return getPreferredStringProperty(MediaEntity.PROPERTY_LOCATION_NAME);
	}
	
	@Override
	public String getLocationRegion()
	{
		return getPreferredStringProperty(MediaEntity.PROPERTY_LOCATION_REGION);
	}
	
	@Override
	public Date getReleaseDate()
	{
		// Passes true, so the secondary item is never consulted and the primary item's date wins
		// whenever it has one.
		Date releaseDate = findEarliestDate(MediaEntity.PROPERTY_RELEASE_DATE, true);
		return releaseDate;
	}
	
	@Override
	public int getShareState()
	{
		// ORs the share-state bits of all items, so one shared item marks the whole group.
		int shareState = 0;
		for (int i = 0; i < itemCount; ++i)
		{
            shareState |= items[i].getShareState();
		}

		return shareState;
	}

	@Override
	public List<ShareParticipant> getSharedFromParticipants()
	{
		// Takes the first non-empty list in rank order instead of merging lists, and returns an
		// empty list rather than null.
		List<ShareParticipant> participants = null;
		for (int i = 0; i < itemCount; i++)
		{
			List<ShareParticipant> itemParticipants = items[i].getSharedFromParticipants();
			if (itemParticipants != null && itemParticipants.size() > 0)
			{
				participants = itemParticipants;
				break;
			}
		}
		
		if (participants == null)
		{
			participants = new ArrayList<>();
		}
		
		return participants;
	}

	@Override
	public List<ShareParticipant> getSharedToParticipants()
	{
		List<ShareParticipant> participants = null;
		for (int i = 0; i < itemCount; i++)
		{
			List<ShareParticipant> itemParticipants = items[i].getSharedToParticipants();
			if (itemParticipants != null && itemParticipants.size() > 0)
			{
				participants = itemParticipants;
				break;
			}
		}

		if (participants == null)
		{
			participants = new ArrayList<>();
		}

		return participants;
	}
	
	@Override
	public String getTitle()
	{
		// Never returns null; a missing title becomes the empty string.
		String title = getPreferredStringProperty(MediaEntity.PROPERTY_TITLE);
		if (title == null)
		{
			title = "";
		}
		
		return title;
	}
	
	/**
	 * Scans the sub items, returning the first non-null value found.
	 */
	@Override
	public Date getValueForDateProperty(MediaProperty name)
	{
		// Because of the rank order, an item with updates disabled outranks one of the same device
		// type with updates enabled.
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			Date date = item.getValueForDateProperty(name);
			if (date != null)
			{
				return date;
			}
		}
		
		return null;
	}
	
	@Override
	protected double getValueForDoubleProperty(MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			// Zero counts as absent, so an item with a true value of 0 is passed over for the next
			// item; the same holds for the float, int and long getters.
			double value = item.getValueForDoubleProperty(name);
			if (value != 0)
			{
				return value;
			}
		}
		
		return 0;
	}
	
	@Override
	public float getValueForFloatProperty(MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			float value = item.getValueForFloatProperty(name);
			if (value != 0)
			{
				return value;
			}
		}
		
		return 0;
	}
	
	@Override
	public int getValueForIntProperty(MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;
			
			int value = item.getValueForIntProperty(name);
			if (value != 0)
			{
				return value;
			}
		}
		
		return 0;
	}
	
	@Override
	public long getValueForLongProperty(MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			long value = item.getValueForLongProperty(name);
			if (value != 0)
			{
				return value;
			}
		}
		
		return 0;
	}
	
	@Override
	public Object getValueForProperty(MediaProperty name)
	{
		Object result = null;
		
		// Properties are compared by reference, and the derived ones go to their own getters
		// instead of the generic scan.
		if (PROPERTY_RELEASE_DATE == name)
		{
			result = getReleaseDate();
		}
		else if (PROPERTY_TITLE == name)
		{
			result = getTitle();
		}
		else if (PROPERTY_LOCATION_NAME == name)
		{
			result = getLocationName();
		}
		else if (fileSize == name)
		{
			result = getFileSize();
		}
		else if (MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE == name)
		{
			result = getLibraryInsertionDate();
		}
		else if (PROPERTY_LAST_MODIFICATION_DATE == name)
		{
			result = getLastModificationDate();
		}
		else if (lastPlayedDate == name)
		{
			result = getLastPlayedDate();
		}
		else if (PROPERTY_FLAGS == name)
		{
			result = getFlags();
		}
		else
		{
			// Same first-non-null scan as the typed getters, skipping items with updates enabled.
			for (int i = 0; i < itemCount; ++i)
			{
				MediaItem item = items[i];
				if (item.isUpdatesEnabled())
					continue;

				result = item.getValueForProperty(name);
				if (result != null)
				{
					break;
				}
			}
		}


		return result;
	}
	
	@Override
	public String getValueForStringProperty(MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (item.isUpdatesEnabled())
				continue;

			String value = item.getValueForStringProperty(name);
			if (value != null)
			{
				return value;
			}
		}
		
		return null;
	}
	
	@Override
	public URL getValueForURLProperty(MediaProperty name)
	{
		// Unlike getFirstUrlProperty, this scan also reads items with updates enabled.
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];

			URL value = item.getValueForURLProperty(name);
			if (value != null)
			{
				return value;
			}
		}
		
		return null;
	}
	
	@Override
	public boolean isAutoUploaded()
	{
		return false;
	}
	
	@Override
	public boolean isNew()
	{
		// True as soon as any item reports isNew; false with no items.
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i].isNew())
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public MediaItem matchDevice(String deviceID)
	{
		// A null deviceID throws NullPointerException here whenever there is at least one item,
		// because equals is called on it.
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];
			if (deviceID.equals(item.getDeviceID()))
			{
				return item;
			}
		}
		
		return null;
	}
	
	@Override
	protected void setValueForDateProperty(MediaProperty name, Date newValue)
	{
		// Each setter here writes to every contained item, including those with updates enabled.
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForDateProperty(name, newValue);
		}
	}
	
	@Override
	protected void setValueForDoubleProperty(MediaProperty name, double newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForDoubleProperty(name, newValue);
		}
	}
	
	@Override
	protected void setValueForFloatProperty(MediaProperty name, float newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForFloatProperty(name, newValue);
		}
	}
	
	@Override
	protected void setValueForIntProperty(MediaProperty name, int newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForIntProperty(name, newValue);
		}
	}
	
	@Override
	protected void setValueForLongProperty(MediaProperty name, long newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForLongProperty(name, newValue);
		}
	}
	
	@Override
	public void setValueForProperty(Object newValue, MediaProperty name)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForProperty(newValue, name);
		}
	}
	
	@Override
	protected void setValueForStringProperty(MediaProperty name, String newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForStringProperty(name, newValue);
		}
	}
	
	@Override
	protected void setValueForURLProperty(MediaProperty name, URL newValue)
	{
		for (int i = 0; i < itemCount; ++i)
		{
			items[i].setValueForURLProperty(name, newValue);
		}
	}

	@Override
	public double getLastPlayedPosition()
	{
		// Reads every item directly, whatever its update state.
		double lastPlayPos = 0;
		double posHold;

		for (int i = 0; i < itemCount; ++i)
		{
			posHold = items[i].getValueForDoubleProperty(lastPlayedPosition);
			// A zero accumulator is always replaced, so the result is the largest position after
			// the first non-zero value. Example: positions 0, 12.5 and 3 give 12.5.
			if (lastPlayPos == 0 || lastPlayPos < posHold)
				lastPlayPos = posHold;
		}

		return lastPlayPos;
	}

/**
 * Returns a description of the combined properties followed by each contained item.
 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		
		// Uses the identity hash code, since the class defines equals but not hashCode.
		buffer.append(VirtualMediaItem.class.getName() + ": " + hashCode());
		
		PropertyMap pm = getAllProperties();
		buffer.append("\n\tCombined virtualized properties ----------------");
		for (MediaProperty property : pm)
		{
			buffer.append("\n\t");
			buffer.append(property.toString());
			buffer.append(": ");
			buffer.append(pm.get(property));
		}

		int index = 0;
		for (int i = 0; i < itemCount; ++i)
		{
			MediaObject item = items[i];
			buffer.append("\n\tContained item: " + index + " properties ------------\n\t");
			buffer.append(item.toString());
			index++;
		}
		
		return buffer.toString();
	}

	/**
	 * Returns the date of the primary item, or the earlier one of the secondary item unless ignoreUpdates is set;
	 * when neither has a date, falls back to the earliest date among the items without updates enabled.
	 */
	private Date findEarliestDate(MediaProperty name, boolean ignoreUpdates)
	{
		// Despite its name, latestDate holds the earliest date found so far.
		Date latestDate = null;
		MediaItem item;

		item = this.primaryItem;

		if (item != null && !item.isUpdatesEnabled())
		{
			latestDate = item.getValueForDateProperty(name);
		}

		// Example: primary March and secondary January give January here, and March when
		// ignoreUpdates is true.
		if (!ignoreUpdates)
		{
			item = this.secondaryItem;
			if (item != null && !item.isUpdatesEnabled())
			{
				Date itemDate = item.getValueForDateProperty(name);
				if (latestDate == null || (itemDate != null && itemDate.before(latestDate)))
				{
					latestDate = itemDate;
				}
			}
		}

		// If the primary item's date is null, the secondary item's value replaces it even when
		// that value is also null, and the scan below then runs.
		if (latestDate == null)
		{
			// The fallback keeps the earliest non-null date among items with updates disabled.
			for (int i = 0; i < itemCount; ++i)
			{
				item = items[i];
				if (item.isUpdatesEnabled())
					continue;

				Date itemDate = item.getValueForDateProperty(name);
				if (latestDate == null || (itemDate != null && itemDate.before(latestDate)))
				{
					latestDate = itemDate;
				}
			}
		}

		return latestDate;
	}

	private Date getEarliestDateOfItems(MediaProperty name)
	{
		return findEarliestDate(name, false);
	}

	/**
	 * Returns the latest date of the property name from items on this virtual or null if no date specified
	 */
	private Date getLatestDateProperty(MediaProperty name)
	{
		// A non-Date value counts as null; the latest non-null date wins.
		Date latestDate = null;

		for (int i = 0; i < itemCount; i++)
		{
			Object o = items[i].getValueForProperty(name);
			Date itemDate = (o instanceof Date) ? (Date) o : null;

			if (latestDate == null || (itemDate != null && latestDate.before(itemDate)))
			{
				latestDate = itemDate;
			}
		}

		return latestDate;
	}

	private URL getFirstUrlProperty(MediaProperty property)
	{
		URL resultURL = null;

		// Returns the first non-null URL in rank order, skipping items with updates enabled.
		for (int i = 0; i < itemCount; ++i)
		{
			MediaItem item = items[i];

			if (!item.isUpdatesEnabled())
			{
				resultURL = item.getValueForURLProperty(property);
				if (resultURL != null)
				{
					break;
				}
			}
		}

		return resultURL;
	}
}
