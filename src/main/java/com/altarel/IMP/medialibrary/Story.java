/*
 * Media item group that always reports itself as a story, with a scene count and a significant
 * date stored as properties. The group subtype is read as bit flags: the suggested, ad hoc and
 * saved constants are single bits, and SUBTYPE_MASK_SUGGESTED joins the four suggested ones into
 * 2|4|8|32 = 46.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Story extends MediaItemGroup {
	
	public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 1L);
	public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);

	public static final int SUBTYPE_SUGGESTED_0 = 2;
	public static final int SUBTYPE_SUGGESTED_1 = 4;
	public static final int SUBTYPE_SUGGESTED_2 = 8;
	public static final int SUBTYPE_SUGGESTED_3 = 32;
	public static final int SUBTYPE_ADHOC = 16;
	public static final int SUBTYPE_SAVED = 64;
	public static final int SUBTYPE_MASK_SUGGESTED = SUBTYPE_SUGGESTED_0 | SUBTYPE_SUGGESTED_1 | SUBTYPE_SUGGESTED_2 | SUBTYPE_SUGGESTED_3;

	public Story(List<MediaItem> newItems, PropertyMap propertySet, boolean valid) {
		super(newItems, propertySet, valid);
	}
	
	public Story(long persistentID, boolean valid, PropertyMap cachedProperties, @NonNull PropertySet dirtyPropTable) {
		super(persistentID, valid, cachedProperties, dirtyPropTable);
	}
	
	public Date getSignificantDate() {
		return getValueForDateProperty(PROPERTY_SIGNIFICANT_DATE);
	}
	
	public void setSignificantDate(Date significantDate) {
		setValueForDateProperty(PROPERTY_SIGNIFICANT_DATE, significantDate);
	}
	
	public final int getSceneCount() {
		// A stored value must be an Integer or the cast throws ClassCastException; with nothing
		// stored, the count falls back to getCount().
		Integer value = (Integer)getValueForProperty(PROPERTY_SCENE_COUNT);
		if (value == null) {
			return getCount();
		}
		return value;
	}
	
	public final void setSceneCount(int value) {
		setValueForIntProperty(PROPERTY_SCENE_COUNT, value);
	}
	
	public String getPresentationTitle() {
		return getTitle();
	}
	
	public String getPresentationDescription() {
		return "";
	}

	/**
	 * Needs the subtype to equal SUBTYPE_SAVED exactly, unlike the bit tests: subtype 80 (64|16)
	 * counts as ad hoc but not as saved.
	 */
	@Override
	public boolean isSavedStory() {
		return (getGroupSubtype() == SUBTYPE_SAVED);
	}

	/**
	 * Example: subtype 8 gives 8 & 46 = 8, so it is suggested; subtype 16 gives 16 & 46 = 0, so it
	 * is not.
	 */
	@Override
	public boolean isSuggestedStory() {
		// True when any of the suggested subtype bits is set.
		return ((getGroupSubtype() & SUBTYPE_MASK_SUGGESTED) != 0);
	}

	@Override
	public boolean isStory() {
		return true;
	}

	public boolean isAdHocStory() {
		return ((getGroupSubtype() & SUBTYPE_ADHOC) != 0);
	}
}
