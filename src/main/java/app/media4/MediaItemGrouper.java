package app.media4;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Splits a list into runs of consecutive items. Only neighbours in list order can share a group,
 * so the caller's order decides the grouping.
 */
public class MediaItemGrouper {

	/**
	 * This method will organize the media items in groups.
	 * 
	 * @param mlItems The list to organize.
	 * @return A list of groups including all the items sorted in the groups.
	 */
	public static List<ElementalEventItemGroup> groupItems(List<MediaItem> mlItems) {
		List<ElementalEventItemGroup> groups = new ArrayList<>();
		// Null or empty input gives an empty list. Any other input gives at least one group.
		if (mlItems == null || mlItems.size() == 0)
			return groups;

		ElementalEventItemGroup group = null;

		for (int cnt = 0; cnt < mlItems.size(); cnt++) {
			MediaItem item = mlItems.get(cnt);
			// A fresh flag for each item, so a dimmed result from an earlier item cannot carry
			// over to this one.
			boolean[] dimmed = new boolean[1];

			if (group == null) {
				group = new ElementalEventItemGroup(item);
			} else if (canJoinGroup(group, mlItems, cnt, dimmed)) {
				group.addMediaItem(item);

				// A dimmed item still joins the group but is left out of its location.
				if (!dimmed[0])
					group.addItemToLocation(item);
			} else {
				// Save the last group, and start a new group with this item.
				groups.add(group);

				group = new ElementalEventItemGroup(item);
			}
		}

		// Add the last group.
		groups.add(group);

		return groups;
	}

	/**
	 * This method will check whether the data item should join the specified ElementalEventItemGroup. 
	 * 
	 * @param group Elemental event item group. 
	 * @param mlItems Media library data item. 
	 * @param index Index of the item to check.
	 * @param dimmed Array with single boolean element to provide a place holder for the 
	 * dimmed group flag result
	 * 
	 * @return true if the specified data item can be added to the specified 
	 * ElementalEventItemGroup object, otherwise false.
	 */
	private static boolean canJoinGroup(ElementalEventItemGroup group, List<MediaItem> mlItems, 
			int index, boolean[] dimmed) {
		if (group == null)
			return false;

		MediaItem item = mlItems.get(index);
		Date lastItemSortDate = null;

		if (group.getLastItem() != null)
			lastItemSortDate = group.getLastItem().getSortDate();

		boolean canJoinByLocation = LocationGrouper.canExtendGroup(group, mlItems, index, dimmed);

		// An item joins only when both the location check and the same-day check pass.
		// lastItemSortDate stays null if the group has no last item.
		boolean withinDay = MediaGroupLabels.isSameDay(item.getSortDate(), lastItemSortDate);
		return canJoinByLocation && withinDay;
	}
}
