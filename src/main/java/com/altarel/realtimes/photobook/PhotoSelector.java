/*
 * Runs a fixed chain of four classifiers over a copy of a photo list and wraps the outcome. The
 * create method builds the chain in a set order: size and aspect ratio, then duplicates, blur and
 * non-personal. The selectPhotos method hands the same working list to each classifier in turn and
 * returns that list together with each classifier's group.
 */
package com.altarel.realtimes.photobook;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

import app.media4.BlurryClassifier;
import app.media4.DuplicatesClassifier;
import app.media4.MediaExporter;
import app.media4.MediaItemGroup2;
import app.media4.NonPersonalClassifier;
import app.media4.PhotoSizeClassifier;
import app.media4.RtLog2;

class PhotoSelector {
	private List<MediaExporter> selectors;

	PhotoSelector(List<MediaExporter> selectors) {
		this.selectors = selectors;
	}

	public static PhotoSelector create(int minSize, float maxAspectRatio) {
		List<MediaExporter> selectors = new ArrayList<>();
		// get size and aspect ratio filter
		selectors.add(new PhotoSizeClassifier(minSize, maxAspectRatio));
		// get automatic duplicate filter
		selectors.add(new DuplicatesClassifier());
		// get automatic focus filter
		selectors.add(new BlurryClassifier());
		// get automatic not of special interest filter
		selectors.add(new NonPersonalClassifier());
		return new PhotoSelector(selectors);
	}

	SelectionResult selectPhotos(List<MediaItem> items) {
		// Copying keeps the caller's list apart; the classifiers all share this one working list,
		// so a change one makes is seen by those after it.
		List<MediaItem> selectedItems = new ArrayList<MediaItem>(items);
		
		RtLog2.debug("RT-PhotoBook", "Initial number of items: " + selectedItems.size());
		List<MediaItemGroup2> selectorResults = new ArrayList<>(selectors.size());
		for (MediaExporter selector : selectors) {
			MediaItemGroup2 result = selector.buildTask(selectedItems);
			selectorResults.add(result);
		}
		// Logs the working list's size after every classifier has run, so the count includes any
		// change they made to it.
		RtLog2.debug("RT-PhotoBook", "Selected " + selectedItems.size() + " photos");
		return new SelectionResult(selectedItems, selectorResults);
	}

}
