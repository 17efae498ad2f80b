package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper singleton class that helps us manage and obtain layout templates. Each template is defined by a name and a set of frames for a number of cells, and represents
 * the arrangement of the cells when all of them are filled.
 */
public final class PhotoCollageTemplates {
	/**
	 * The singleton instance.
	 */
	private static PhotoCollageTemplates instance;

	/**
	 * Our templates, indexed by number of cells.
	 */
	private List<PhotoCollageLayout2>[] templatesByCount;

	/**
	 * Constructor.
	 */
	@SuppressWarnings("unchecked")
	private PhotoCollageTemplates() {
		initTemplates();
	}

	/**
	 * Returns the best orientation (baed on the item's dimensions) to use for the specified cell.
	 * 
	 * @param media The media.
	 * 
	 * @return The best orientation to use.
	 */
	private Orientation getOrientation(MediaItem media) {
		return Orientation.fromSize(media.getVideoWidth(), media.getVideoHeight());
	}

	/**
	 * Initializes our templates.
	 */
	@SuppressWarnings("unchecked")
	private void initTemplates() {
		/* build the templates for each number of cells */

		templatesByCount = new List[9];

		// The list at index k holds the templates for k + 1 cells, so counts 1 to 9 are supported.
		for (int i = 0; i < templatesByCount.length; i++) {
			templatesByCount[i] = new ArrayList<PhotoCollageLayout2>();
		}

		// added templates

		LayoutTemplates.addOneUp(templatesByCount[0]);
		// Order within each list matters: chooseTemplate keeps the earliest template on a tie, and
		// getAlternativeLayouts follows this order.
		LayoutTemplates.addTwoUpPH(templatesByCount[1]);
		LayoutTemplates.addTwoUpLH(templatesByCount[1]);
		LayoutTemplates.addTwoUpPT(templatesByCount[1]);
		LayoutTemplates.addTwoUpLTM(templatesByCount[1]);
		LayoutTemplates.addTwoUpPTMirror(templatesByCount[1]);
		LayoutTemplates.addTwoUpLT(templatesByCount[1]);
		LayoutTemplates.addThreeUpPHM(templatesByCount[2]);
		LayoutTemplates.addThreeUpLH(templatesByCount[2]);
		LayoutTemplates.addThreeUpPH(templatesByCount[2]);
		LayoutTemplates.addThreeUpLHM(templatesByCount[2]);
		LayoutTemplates.addThreeUpPT(templatesByCount[2]);
		LayoutTemplates.addThreeUpLT(templatesByCount[2]);
		LayoutTemplates.addFourUpH(templatesByCount[3]);
		LayoutTemplates.addFourUpPT(templatesByCount[3]);
		LayoutTemplates.addFourUpLTM(templatesByCount[3]);
		LayoutTemplates.addFourUpPTM(templatesByCount[3]);
		LayoutTemplates.addFourUpLT(templatesByCount[3]);
		LayoutTemplates.addFourUpPHPh(templatesByCount[3]);
		LayoutTemplates.addFiveUpPH(templatesByCount[4]);
		LayoutTemplates.addFiveUpPQ(templatesByCount[4]);
		LayoutTemplates.addFiveUpLQM(templatesByCount[4]);
		LayoutTemplates.addFiveUpPQM(templatesByCount[4]);
		LayoutTemplates.addFiveUpLQ(templatesByCount[4]);
		LayoutTemplates.addFiveUpPHT(templatesByCount[4]);
		LayoutTemplates.addFiveUpLHT(templatesByCount[4]);
		LayoutTemplates.addSixUpSTAlt(templatesByCount[5]);
		LayoutTemplates.addSixUpST(templatesByCount[5]);
		LayoutTemplates.addSixUpLQ(templatesByCount[5]);
		LayoutTemplates.addSixUpPT(templatesByCount[5]);
		LayoutTemplates.addSixUpLH(templatesByCount[5]);
		LayoutTemplates.addSixUpPQS(templatesByCount[5]);
		LayoutTemplates.addSixUpLQS(templatesByCount[5]);
		LayoutTemplates.addSevenUpLQ(templatesByCount[6]);
		LayoutTemplates.addSevenUpLT(templatesByCount[6]);
		LayoutTemplates.addSevenUpLT2(templatesByCount[6]);
		LayoutTemplates.addSevenUpPTS(templatesByCount[6]);
		LayoutTemplates.addSevenUpPTS2(templatesByCount[6]);
		LayoutTemplates.addEightUpLQ(templatesByCount[7]);
		LayoutTemplates.addEightUpLT2(templatesByCount[7]);
		LayoutTemplates.addEightUpLTB(templatesByCount[7]);
		LayoutTemplates.addEightUpPQL(templatesByCount[7]);
		LayoutTemplates.addNineUpST(templatesByCount[8]);
		LayoutTemplates.addNineUpPQ(templatesByCount[8]);
		LayoutTemplates.addNineUpPQ2(templatesByCount[8]);
		LayoutTemplates.addNineUpPT(templatesByCount[8]);
	}

	// Public

	/**
	 * Gets the singleton instance.
	 * 
	 * @return The instance.
	 */
	public static synchronized PhotoCollageTemplates getInstance() {
		// Created lazily on first use. The synchronized method ensures only one instance is built.
		if (instance == null) {
			instance = new PhotoCollageTemplates();
		}

		return instance;
	}

	/**
	 * Creates the layout using the specified layout template for the specified cells, while distributing images according to their dimensions.
	 * 
	 * @param template The template to use.
	 * @param items The items to add to the collage. The collage assigned to each cell by the layout may differ from the order used by the parameter so that the best matches are
	 *            made between images and cells of the same orientation, wherever possible.
	 * 
	 * @return The collage layout.
	 */
	public PhotoCollageLayout buildLayout(@NonNull PhotoCollageLayout2 template, @NonNull List<MediaItem> items) {
		List<MediaItem> portraitItems = new ArrayList<MediaItem>(9);
		List<MediaItem> landscapeItems = new ArrayList<MediaItem>(9);
		List<MediaItem> squareItems = new ArrayList<MediaItem>(9);
		Orientation orientation;

		for (MediaItem item : items) {
			orientation = getOrientation(item);

			if (orientation == Orientation.PORTRAIT) {
				portraitItems.add(item);
			}
			else if (orientation == Orientation.LANDSCAPE) {
				landscapeItems.add(item);
			}
			else {
				squareItems.add(item);
			}
		}

		int portraitCount = portraitItems.size();
		int landscapeCount = landscapeItems.size();
		int squareCount = squareItems.size();

		// Slot indices are grouped by orientation in ascending order, to be paired with items of
		// the same orientation.
		int cellCount = template.getSlotCount();
		int tPortraitCount = template.getPortraitCount();
		int tLandscapeCount = template.getLandscapeCount();
		int tSquareCount = template.getSquareCount();

		List<Integer> portraitIds = new ArrayList<Integer>(tPortraitCount);
		List<Integer> landscapeIds = new ArrayList<Integer>(tLandscapeCount);
		List<Integer> squareIds = new ArrayList<Integer>(tSquareCount);

		for (int i = 0; i < cellCount; i++) {
			PhotoCollageLayout2.Slot t = template.getSlot(i);
			orientation = t.orientation;

			if (orientation == Orientation.PORTRAIT) {
				portraitIds.add(i);
			}
			else if (orientation == Orientation.LANDSCAPE) {
				landscapeIds.add(i);
			}
			else {
				squareIds.add(i);
			}
		}

		// create an empty layout based on the template

		PhotoCollageLayout layout = new PhotoCollageLayout(template.getSlotCount(), template.getAspectRatio());

		// The name ties the layout to its template; getAlternativeLayouts compares it to skip the
		// current template.
		layout.setName(template.getName());
		layout.setBorder(new PhotoCollageBorder(template.getBorder()));
		layout.setPadding(template.getPadding());

		// fill portrait cells. attempt to match portrait media with portrait
		// cells

		int n = Math.min(portraitCount, tPortraitCount);
		int m;
		int cellId;

		// Iterating downward lets remove(i) drop the matched entries without shifting the ones not
		// yet visited. The first n items of an orientation go, in order, to the first n slots of
		// that orientation. Example: with 3 portrait items and 2 portrait slots, items 0 and 1
		// fill the slots and item 2 is left over.
		for (int i = n - 1; i >= 0; i--) {
			cellId = portraitIds.get(i);
			PhotoCollageCell cell = layout.getCell(cellId);
			PhotoCollageLayout2.Slot t = template.getSlot(cellId);

			cell.item = portraitItems.get(i);
			cell.setBounds(t.left, t.top, t.right, t.bottom);

			portraitIds.remove(i);
			portraitItems.remove(i);
		}

		// fill landscape cells. attempt to match landscape media with landscape
		// cells

		n = Math.min(landscapeCount, tLandscapeCount);

		for (int i = n - 1; i >= 0; i--) {
			cellId = landscapeIds.get(i);
			PhotoCollageCell cell = layout.getCell(cellId);
			PhotoCollageLayout2.Slot t = template.getSlot(cellId);

			cell.item = landscapeItems.get(i);
			cell.setBounds(t.left, t.top, t.right, t.bottom);

			landscapeIds.remove(i);
			landscapeItems.remove(i);
		}

		// fill square cells. attempt to match square media with square cells

		n = Math.min(squareCount, tSquareCount);

		for (int i = n - 1; i >= 0; i--) {
			cellId = squareIds.get(i);
			PhotoCollageCell cell = layout.getCell(cellId);
			PhotoCollageLayout2.Slot t = template.getSlot(cellId);

			cell.item = squareItems.get(i);
			cell.setBounds(t.left, t.top, t.right, t.bottom);

			squareIds.remove(i);
			squareItems.remove(i);
		}

		// fill remaining cells with left-over items

		List<MediaItem> allItems = new ArrayList<MediaItem>(9);

		// Leftover items, portrait then landscape then square, are paired in order with leftover
		// slots grouped the same way. Items beyond the last slot are dropped. Cells never reached
		// keep no item and zero insets.
		allItems.addAll(portraitItems);
		allItems.addAll(landscapeItems);
		allItems.addAll(squareItems);

		List<Integer> allIds = new ArrayList<Integer>(cellCount);

		allIds.addAll(portraitIds);
		allIds.addAll(landscapeIds);
		allIds.addAll(squareIds);

		m = Math.min(allItems.size(), allIds.size());

		for (int i = 0; i < m; i++) {
			cellId = allIds.get(i);
			PhotoCollageCell cell = layout.getCell(cellId);
			PhotoCollageLayout2.Slot t = template.getSlot(cellId);

			cell.item = allItems.get(i);
			cell.setBounds(t.left, t.top, t.right, t.bottom);
		}

		return layout;
	}

	/**
	 * Creates a layout for the specified items.
	 * 
	 * @param items The items.
	 * 
	 * @return The layout.
	 */
	@NonNull
	public PhotoCollageLayout createLayout(@NonNull List<MediaItem> items) {
		PhotoCollageLayout2 template = chooseTemplate(items, false);

		return buildLayout(template, items);
	}

	/**
	 * Chooses the template that best matches a collage that should include the specified items, without changing their order.
	 * 
	 * @param items The items.
	 * @param onlyEnabled Whether to filter out disabled templates.
	 * 
	 * @return The template.
	 */
	@NonNull
	public PhotoCollageLayout2 chooseTemplate(@NonNull List<MediaItem> items, boolean onlyEnabled) {
		// An empty list is rejected. The template lookup supports only 1 to 9 items. get(0) throws
		// when filtering leaves no template.
		int cellCount = items.size();

		if (cellCount == 0) {
			throw new IllegalArgumentException();
		}

		List<MediaItem> portraitItems = new ArrayList<MediaItem>(9);
		List<MediaItem> landscapeItems = new ArrayList<MediaItem>(9);
		List<MediaItem> squareItems = new ArrayList<MediaItem>(9);
		Orientation orientation;

		for (MediaItem item : items) {
			orientation = getOrientation(item);

			if (orientation == Orientation.PORTRAIT) {
				portraitItems.add(item);
			}
			else if (orientation == Orientation.LANDSCAPE) {
				landscapeItems.add(item);
			}
			else {
				squareItems.add(item);
			}
		}

		int pM = portraitItems.size();
		int lM = landscapeItems.size();
		int sM = squareItems.size();

		List<PhotoCollageLayout2> templates = getTemplatesFiltered(cellCount, onlyEnabled);
		int pN, lN, sN, pM2, lM2, sM2;
		PhotoCollageLayout2 bestTemplate;
		int bestScore;

		bestTemplate = templates.get(0);
		bestScore = 0;

		for (PhotoCollageLayout2 t : templates) {
			pN = t.getPortraitCount();
			lN = t.getLandscapeCount();
			sN = t.getSquareCount();

			int pMatched = Math.min(pN, pM);
			int lMatched = Math.min(lN, lM);
			int sMatched = Math.min(sN, sM);
			// Each matched slot earns 15 when every item of that orientation fits, otherwise 10.
			// Example: 2 portrait items with 2 portrait slots score 30; with 1 portrait slot they
			// score 10.
			int pWeight = pM > 0 && pMatched == pM ? 15 : 10;
			int lWeight = lM > 0 && lMatched == lM ? 15 : 10;
			int sWeight = sM > 0 && sMatched == sM ? 15 : 10;
			int score = 0;

			score += pWeight * pMatched;
			score += lWeight * lMatched;
			score += sWeight * sMatched;

			// matches overflow areas.

			pM2 = Math.max(pM - pMatched, 0);
			lM2 = Math.max(lM - lMatched, 0);
			sM2 = Math.max(sM - sMatched, 0);

			int pLeft = pN - pMatched;
			int lLeft = lN - lMatched;
			int sLeft = sN - sMatched;

			// Portrait items that found no slot, and then landscape ones, earn 5 each for an
			// unused square slot.
			if (sLeft > 0 && pM2 > 0) {
				int r = Math.min(sLeft, pM2);

				score += 5 * r;

				pM2 = Math.max(pM2 - r, 0);
				sLeft -= r;
			}

			if (sLeft > 0 && lM2 > 0) {
				int r = Math.min(sLeft, lM2);

				score += 5 * r;

				lM2 = Math.max(lM2 - r, 0);
				sLeft -= r;
			}

			// One more point is added for each possible pairing of a remaining item with a free
			// slot of any orientation.
			int remainingLefts = Math.min(pM2 + lM2 + sM, pLeft + lLeft + sLeft);

			score += remainingLefts;

			// A strict comparison keeps the earlier template on a tie, and the first template if
			// every score is 0. Example: 2 portrait items and 1 landscape item against slots of 1
			// portrait, 1 landscape and 1 square score 10 + 15 + 5 = 30.
			if (score > bestScore) {
				bestScore = score;
				bestTemplate = t;
			}
		}

		return bestTemplate;
	}

	/**
	 * Gets a list of the available templates for the specified number of cells.
	 * 
	 * @param cellCount The cell count.
	 * 
	 * @return The templates.
	 */
	public List<PhotoCollageLayout2> getTemplates(int cellCount) {
		return getTemplatesFiltered(cellCount, false);
	}

	public List<PhotoCollageLayout2> getTemplatesFiltered(int cellCount, boolean onlyEnabled) {
		// cellCount must be between 1 and 9. Without filtering, the internal list itself is
		// returned, so changes to it alter the stored templates.
		int index = cellCount - 1;
		List<PhotoCollageLayout2> list = templatesByCount[index];

		if (onlyEnabled) {
			List<PhotoCollageLayout2> filteredList = new ArrayList<PhotoCollageLayout2>(list.size());

			for (PhotoCollageLayout2 template : list) {
				if (template.isEnabled()) {
					filteredList.add(template);
				}
			}

			list = filteredList;
		}

		return list;
	}

	/**
	 * Generates a list of alternative layouts with the same number of items as the original, for the specified actual layout. <br>
	 * <br>
	 * The alternatives are made using the templates with the same number of cells as the original; at index 0 a copy of the specified original layout is present.
	 * 
	 * @param layout The layout.
	 * 
	 * @return The alternative layouts.
	 */
	@NonNull
	public List<PhotoCollageLayout> getAlternativeLayouts(@NonNull PhotoCollageLayout layout) {
		// Index 0 holds a copy of the given layout, and the template with the same name is skipped
		// so it is not repeated. Each alternative keeps the items, scale, pivot, border and
		// padding and replaces only the bounds, giving slot j to cell j without reordering by
		// orientation.
		int cellCount = layout.getCellCount();
		List<PhotoCollageLayout2> templates = getTemplates(cellCount);
		List<PhotoCollageLayout> alternatives = new ArrayList<PhotoCollageLayout>(templates.size());
		String curTemplate = layout.getName();

		alternatives.add(new PhotoCollageLayout(layout));

		for (int i = 0, size = templates.size(); i < size; i++) {
			PhotoCollageLayout2 t = templates.get(i);

			if (!curTemplate.equals(t.getName())) {
				PhotoCollageLayout alternative = new PhotoCollageLayout(layout);

				alternative.setName(t.getName());

				for (int j = 0; j < cellCount; j++) {
					PhotoCollageLayout2.Slot slot = t.getSlot(j);

					alternative.getCell(j).setBounds(slot.left, slot.top, slot.right, slot.bottom);
				}

				alternatives.add(alternative);
			}
		}

		return alternatives;
	}
}
