/*
 * Sorts media items into kept, duplicate, blurry and non-personal groups and ranks them by a
 * curation score. curate() copies the input, orders the copy by creation date, then runs
 * removeDuplicates, removeBlurry and removeNonPersonal in turn; each removes its rejects from the
 * shared working list and returns them. The duplicate pass depends on the date order, since it
 * only compares neighbours. Finally the survivors, the blurry list and the non-personal list are
 * sorted best score first, while duplicates stay in the order they were removed.
 */
package app.media4;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PhotoCuration {
	/**
	 * Orders by creation date, oldest first.
	 */
	public static Comparator<MediaItem> BY_DATE = new Comparator<MediaItem>() {
		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return o1.getCreationDate().compareTo(o2.getCreationDate());
		}
	};

	
	/**
	 * Items lacking curation info sort after all scored items, and higher scores come first
	 * because the comparison is negated.
	 */
	public static final Comparator<MediaItem> BY_CURATION_SCORE = new Comparator<MediaItem>() {
		
		
		// Image score plus faces score, with a boost above a faces score of 0.4: score 0.5 and
		// faces 0.6 give 1.1 + 0.9 + 0.3 = 2.3, while faces 0.4 gives just 0.9.
		private double curationScore(CurationInfo curationInfo) {
			double imageScore = curationInfo.getScore();
			double facesScore = curationInfo.getFacesScore();

			double result = imageScore + facesScore;

			// Boost face images based on faces score
			if (facesScore > 0.4)
				result += 1.5 * facesScore + 0.3;

			return result;
		}

		@Override
		public int compare(MediaItem a, MediaItem b) {
			CurationInfo infoA = a.getCurationInfo();
			CurationInfo infoB = b.getCurationInfo();

			if (infoA == null) {
				return infoB == null ? 0 : 1;
			} else if (infoB == null) {
				return -1;
			} else if (a == b) {
				return 0;
			} else {
				double ca = curationScore(infoA);
				double cb = curationScore(infoB);

				return -Double.compare(ca, cb);
			}
		}

	};

	/**
	 * Items without curation info are kept; the passed list is modified in place and the removed
	 * items are returned in list order.
	 */
	protected List<MediaItem> removeBlurry(List<MediaItem> mediaItems) {
		List<MediaItem> removedList = new ArrayList<MediaItem>();
		Iterator<MediaItem> it = mediaItems.iterator();
		while(it.hasNext()) {
			MediaItem nextItem = it.next();
			CurationInfo curationInfo = nextItem.getCurationInfo();
			RtLog2.debug("RP-VideoCuration", "Item has curationInfo " + curationInfo);
			if (curationInfo != null) {
				RtLog2.debug("RP-VideoCuration", "Sharpness for " + nextItem.getAssetUri() + " is: " + curationInfo.getSharpness());
				if (isBlurry(curationInfo)) {
					removedList.add(nextItem);
					it.remove();
				}
			}
		}
		return removedList;
	}

	
	/**
	 * Example: sharpness -1.0 with faces score 0.6 becomes -1.0 + 0.5 + 0.6 = 0.1, not blurry,
	 * while the same sharpness without faces falls below both thresholds. Versions ending in c use
	 * the looser -0.7 cut-off.
	 */
	protected boolean isBlurry(CurationInfo imageDesc) {
		final float kBlurryThreshold = -0.383f;
		final float kBlurryThresholdAlt = -0.7f;

		float sharpness = imageDesc.getSharpness();

		// Bias sharpness value based on face score
		if (imageDesc.getFacesScore() > 0.5f) {
			sharpness += 0.5f + imageDesc.getFacesScore();
		}

		// Alternative threshold for version 'c'
		if (imageDesc.getVersion().endsWith("c")) {
			return sharpness < kBlurryThresholdAlt;
		}

		return sharpness < kBlurryThreshold;
	}

	/**
	 * Walks the date-ordered list keeping previousItem as the last surviving item, so each item is
	 * only compared with its surviving neighbour; of a similar pair the lower score is removed,
	 * and on a tie the later item goes.
	 */
	protected List<MediaItem> removeDuplicates(List<MediaItem> mediaItems) {
		ListIterator<MediaItem> it = mediaItems.listIterator();
		List<MediaItem> removedList = new ArrayList<MediaItem>();

		// An empty list yields an empty result without touching the iterator further.
		if (!it.hasNext())
			return new ArrayList<MediaItem>();

		MediaItem previousItem = it.next();
		while (it.hasNext()) {
			MediaItem nextItem = it.next();

			// The time gap in milliseconds is handed to the signature similarity check along with
			// the other signature.
			long timeDifference = Math.abs(previousItem.getCreationDate().getTime() - nextItem.getCreationDate().getTime());
			if (nextItem.isAnalysed() && previousItem.isAnalysed()
					&& nextItem.getCurationInfo().getSignature().isSimilar(previousItem.getCurationInfo().getSignature(), timeDifference)) {
				if (nextItem.getCurationInfo().getScore() <= previousItem.getCurationInfo().getScore()) {
					removedList.add(nextItem);
					it.remove();
				}
				else {
					// The iterator sits after nextItem here; after the steps below previousItem is
					// gone and the cursor is again just after nextItem.
					removedList.add(previousItem);
					// Move one step back (before next)
					it.previous();
					// Now move to previous item
					it.previous();
					// Now remove it
					it.remove();
					// Move one step forward (after previous)
					it.next();
					// The survivor becomes the comparison item for the next neighbour.
					previousItem = nextItem;
				}
			} else {
				previousItem = nextItem;
			}
		}
		return removedList;
	}

	/**
	 * Same pattern as removeBlurry, with CurationInfo.isNonPersonalFix deciding removal.
	 */
	protected List<MediaItem> removeNonPersonal(List<MediaItem> mediaItems) {
		List<MediaItem> removedList = new ArrayList<MediaItem>();
		Iterator<MediaItem> it = mediaItems.iterator();
		while(it.hasNext()) {
			MediaItem nextItem = it.next();
			CurationInfo curationInfo = nextItem.getCurationInfo();
			RtLog2.debug("RP-VideoCuration", "Item has curationInfo " + curationInfo);
			if (curationInfo != null) {
				RtLog2.debug("RP-VideoCuration", "Sharpness for " + nextItem.getAssetUri() + " is: " + curationInfo.getSharpness());

				if (CurationInfo.isNonPersonalFix(curationInfo)) {
					removedList.add(nextItem);
					it.remove();
				}
			}
		}
		return removedList;
	}

	public MediaItemGroups curate(List<MediaItem> mediaItems) {
		// Working copy so the caller's list is neither reordered nor shrunk.
		List<MediaItem> retvalSorted = new ArrayList<MediaItem>(mediaItems);
		Collections.sort(retvalSorted, BY_DATE);
		RtLog2.debug("RP-PhotoCuration", "Sorted by date!!!!");

		RtLog2.debug("RP-PhotoCuration", "Initial number of items: " + retvalSorted.size());
		List<MediaItem> duplicates = removeDuplicates(retvalSorted);
		RtLog2.debug("RP-PhotoCuration", "Removed duplicates!!!!");

		RtLog2.debug("RP-PhotoCuration", "Number of items without duplicates: " + retvalSorted.size());
		List<MediaItem> blurry = removeBlurry(retvalSorted);
		RtLog2.debug("RP-PhotoCuration", "Removed blurry!!!!");

		RtLog2.debug("RP-PhotoCuration", "Number of items without blurry: " + retvalSorted.size());
		List<MediaItem> nonPersonal = removeNonPersonal(retvalSorted);
		RtLog2.debug("RP-PhotoCuration", "Removed non-personal!!!!");

		RtLog2.debug("RP-PhotoCuration", "Final number of items: " + retvalSorted.size());

		Comparator<MediaItem> curationComparator = BY_CURATION_SCORE;
		Collections.sort(retvalSorted, curationComparator);
		Collections.sort(blurry, curationComparator);
		Collections.sort(nonPersonal, curationComparator);
		MediaItemGroups retval = new MediaItemGroups(retvalSorted, blurry, duplicates, nonPersonal);


		return retval;
	}
}
