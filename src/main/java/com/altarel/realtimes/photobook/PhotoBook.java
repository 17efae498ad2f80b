package com.altarel.realtimes.photobook;

import androidx.annotation.NonNull;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.StoryTitles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.media4.MediaItemComparators;
import app.media4.RtLog2;

/**
 * A full photo book. 
 * <p>
 * A PhotoBook is created from the following inputs: a list of {@link MediaItem} items, a title 
 * string and the target total number of photos in the photo book. 
 * </p><p>
 * Given these inputs a PhotoBook object does the following:
 * <ul><li>
 * Analyzes all provided MediaItems and selects a subset of at most {@code targetNumber} photos.
 * </li><li>
 * Selects a cover photo among the hero photos.
 * </li><li>
 * If no title is provided, it generates one from the hero photos. If the title is provided 
 * (e.g. an existing story title) then this title is used.
 * </li></ul>
 * After creating the PhotoBook object the getter methods provide access to the results of 
 * these steps: {@link #getHeroItems()}, {@link #getCoverPhoto()} and {@link #getTitle()}.
 * </p><p>
 * <strong>Photo Selection</strong>
 * </p><p>
 * The photos are passed through a size and aspect ratio filter, a duplicates filter, a blur 
 * filter and a filter for photos of no special interest. The remaining photos with the highest 
 * curation scores are chosen and ordered by creation date.
 * </p>
 */
public class PhotoBook {
	/**
	 * Options are assigned before any selection step runs, because every selection step reads the
	 * size, aspect-ratio and target limits from them.
	 */
	private final PhotoBookOptions options;

	// the input photos, videos are removed
	private final List<MediaItem> items;
	
	// the photo book hero photos
	private List<MediaItem> heroItems;

	// the photo book cover photo
	private MediaItem coverPhoto;
	
	// photo book title
	private String title;

	/**
	 * Creates a full PhotoBook object from the given inputs. Analyzes all provided  
	 * MediaItems, chooses cover photo and title.
	 * @param items the provided MediaItems
	 * @param title the title of the photo book
	 * @param targetNumber the target number of photos in the resulting photo book
	 */
	public PhotoBook(@NonNull List<MediaItem> items, String title, 
			int targetNumber) {
		this(items, title, new PhotoBookOptions(targetNumber));
	}
	
	/**
	 * This is specific constructor used for the case where the PhotoBookOptions is provided.
	 * @param items the provided MediaItem objects
	 * @param title the title string for this photo book
	 * @param options PhotoBookOptions object used for specifying various options
	 */
	public PhotoBook(@NonNull List<MediaItem> items, String title, 
			PhotoBookOptions options) {
		// The options must be set before initialize(), which reads them. The title is stored first
		// so that a non-empty title is kept and only a null or empty one is generated.
		this.options = options;
		this.items = filterPhotos(items);
		this.title = title;
		initialize();
	}

	/**
	 * Alternate constructor which uses an existing story. If the source story has a title, then
	 * the title of the photo book is set to the story title, otherwise generateTitle() is called
	 * to generate the title for the photobook.
	 * @param story the input story
	 * @param targetNumber the (desired) number of photos for the photo book
	 */
	public PhotoBook(@NonNull Story story, int targetNumber) {
		// In the story path only scene photos are selected. The filtered items are not used for
		// selection here; toString reports their count.
		this.options = new PhotoBookOptions(targetNumber);
		this.items = filterPhotos(story.getMediaItems());
		this.title = story.getTitle();
		// Selects photos from story segments
		selectHeroes(story);
		// The cover and the title both read heroItems, so they must run after selectHeroes.
		chooseCoverPhoto();		
		// If no title supplied, compute one using the selected heroes
		if (title == null || title.length() == 0) {
			generateTitle();
		}
	}

	// Keeps only the photos among the given items
	private List<MediaItem> filterPhotos(List<MediaItem> items) {
		List<MediaItem> photos = new ArrayList<>();
		int removedVideos = 0;
		for (MediaItem item : items) {
			if (item.getMediaType() == MediaType.PHOTO) {
				photos.add(item);
			} else {
				// it must be a video
				removedVideos++;
			}
		}
		RtLog2.debug("RT-PhotoBook", "PhotoBook got " + photos.size() + " photos and removed " + removedVideos + " videos");
		return photos;
	}

	// choose the cover photo among the hero items
	private void chooseCoverPhoto() {
		// Sorts a copy so heroItems keeps its creation-date order. With no heroes, coverPhoto
		// stays null.
		if (heroItems != null && heroItems.size() > 0) {
			// choose photo with max curation score
			List<MediaItem> copy = new ArrayList<>(heroItems);
			Collections.sort(copy, MediaItemComparators.BY_CURATION_SCORE);
			coverPhoto = copy.get(0);
		}
	}
	
	/**
	 * Photos from selected scenes pass the filters first and are all kept. Remaining slots up to
	 * the target go to the best-scoring filtered photos from unselected scenes.
	 */
	private void selectHeroes(Story story) {
		heroItems = new ArrayList<>();
		List<MediaItem> selectedPhotoItems = new ArrayList<>();
		List<MediaItem> unselectedPhotoItems = new ArrayList<>();
		for (Scene segment : story.getScenes()) {
			MediaItem item = segment.getMediaItem();
			if (item.getMediaType() == MediaType.PHOTO) {
				if (segment.isSelected()) {
					selectedPhotoItems.add(item);
				} else {
					unselectedPhotoItems.add(item);
				}
			}
		}
		
		// Run selector for selected photos
		PhotoSelector selector = PhotoSelector.create(options.getMinSize(), options.getMaxAspectRatio());
		SelectionResult selectionResult = selector.selectPhotos(selectedPhotoItems);
		heroItems.addAll(selectionResult.getSelectedItems());

		// Fill heroes with unselected items (if there is space)
		if (heroItems.size() < options.getTargetNumber() && unselectedPhotoItems.size() > 0) {
			// The number of extra photos is capped both by the free slots and by the count of
			// selected story photos.
			int fill = Math.min(options.getTargetNumber() - heroItems.size(), selectedPhotoItems.size());
	        selectionResult = PhotoSelector.create(options.getMinSize(), options.getMaxAspectRatio())
	        		.selectPhotos(unselectedPhotoItems);
	        List<MediaItem> selection = selectionResult.getSelectedItems();
	        Collections.sort(selection, MediaItemComparators.BY_CURATION_SCORE);
	        for (int  i = 0; i < fill && i < selection.size(); i ++) {
	        		heroItems.add(selection.get(i));
	        }
		}

		// Order hero items by creationDate
		Collections.sort(heroItems, MediaItemComparators.BY_CREATION_DATE);
	}

	// Selects the heroItems from items
	private void selectHeroesFromItems() {
		// Filtered photos are ranked by curation score and the top targetNumber are kept. For
		// example, 50 survivors with a target of 20 keep the best 20. A target of zero or less
		// keeps none.
		heroItems = new ArrayList<>();
		List<MediaItem> selectedItems = new ArrayList<>(items);
		PhotoSelector selector = PhotoSelector.create(options.getMinSize(), options.getMaxAspectRatio());
		SelectionResult selectionResult = selector.selectPhotos(selectedItems);
		List<MediaItem> selection = selectionResult.getSelectedItems();
		Collections.sort(selection, MediaItemComparators.BY_CURATION_SCORE);
		int fill = Math.min(options.getTargetNumber(), selection.size());
		for (int  i = 0; i < fill; i ++) {
			heroItems.add(selection.get(i));
		}
		// order hero items by creation date
		Collections.sort(heroItems, MediaItemComparators.BY_CREATION_DATE);
	}

	// generate a story title for the photobook
	private void generateTitle() {
		// A temporary story with an empty title is built so the title generator can fill in its
		// title from the heroes. Only that generated title is kept.
		Story story = new Story(StoryType.HOME_EVENT, heroItems, "");
		StoryTitles.generateTitle(story, null, null, null);
		title = story.getTitle();
	}
	
	/**
	 * Order matters: heroes first, then the cover from the heroes, then the title from the heroes.
	 */
	private void initialize() {
		// select hero photos
		selectHeroesFromItems();
		// choose cover photo
		chooseCoverPhoto();
		if (title == null || title.length() == 0) {
			generateTitle();
		}
	}
	
	/**
	 * Returns the cover photo selected for the photo book. If there are no hero photos 
	 * then the cover photo is null.
	 * @return the MediaItem selected as cover photo
	 */
	public MediaItem getCoverPhoto() {
		return coverPhoto;
	}
	
	/**
	 * The hero photos of this photo book.
	 * <p>
	 * The hero photos are no more than the target number of photos.
	 * There are no hero photos if there are zero photos among the input items. 
	 * </p>
	 * @return a list of selected hero items (a copy of the internal list). 
	 */
	@NonNull
	public List<MediaItem> getHeroItems() {
		// heroItems is never null after construction, because both constructors assign a new list.
		if (heroItems.size() < options.getTargetNumber()) {
			RtLog2.debug("RT-PhotoBook", "Could not create album with target number of photos. "
					+ "Number of photos added: " + heroItems.size());
		}
		return new ArrayList<>(heroItems);
	}

	/**
	 * The full title of this photo book.
	 */
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PhotoBook = {\n");
		sb.append("  title = \"" + title + "\"\n"); 
		sb.append("  itemsCount = " + (this.items != null ? this.items.size() : 0) + ";\n"); 
		sb.append("  herosCount = " + (this.heroItems != null ? this.heroItems.size(): 0) + ";\n");
		sb.append("}");
		return sb.toString();
	}
	
}
