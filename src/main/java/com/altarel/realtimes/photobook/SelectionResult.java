/*
 * Pairs the working photo list from a PhotoSelector run with the per-classifier groups; only the
 * list has a getter, and both references are stored as passed, not copied.
 */
package com.altarel.realtimes.photobook;

import com.altarel.realtimes.MediaItem;

import java.util.List;

import app.media4.MediaItemGroup2;

class SelectionResult {
	private final List<MediaItem> selectedItems;
	@SuppressWarnings("unused")
	private final List<MediaItemGroup2> selectorResults;
	
	SelectionResult(List<MediaItem> selectedItems, List<MediaItemGroup2> selectorResults) {
		this.selectedItems = selectedItems;
		this.selectorResults = selectorResults;
	}

	List<MediaItem> getSelectedItems() {
		return selectedItems;
	}
}
