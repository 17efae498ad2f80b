/*
 * Runs a modal picker in which the user toggles which of a collage's items to include and swipes
 * through alternative layouts for that selection. setCollage must run first: it loads the
 * alternative pages, builds an entry for each item, and marks the items already in cells as
 * selected with their framing recorded. Each toggle in the thumbnail grid rebuilds a layout from
 * the selected items, regenerates the pages, restores the saved framing where cell orientation
 * still matches, and replaces the pager adapter. While the picker is shown, the activity is held
 * in portrait and its orientation is restored on hide.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.media4.GridSpacingDecoration;
import app.media4.PreferenceStore;
import app.media4.Toaster;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.StyleIds;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * Lets the user pick one to nine items and browse the alternative layouts for them. Each page
 * view's tag holds its index into pages, and every DataSource call below reads it.
 */
public final class PhotoCollageLayoutController extends ViewController
		implements View.OnClickListener, PhotoCollageView.DataSource, ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private LayoutPagerAdapter pagerAdapter;
	private CircleIndicator pageIndicator;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private RecyclerView thumbnailRecycler;
	private ThumbnailAdapter thumbnailAdapter;
	private CoachMarkPopover coachMark;
	private Handler handler;
	/**
	 * Set by the previous and next buttons and cleared once the pager scroll goes idle; swipes
	 * never set it.
	 */
	private boolean pageNavigating = false;
	// Sorts entries by descending order
	private Comparator<SelectedItem> indexComparator = new Comparator<SelectedItem>() {
		@Override
		public int compare(SelectedItem o1, SelectedItem o2) {
			// Lower order sorts first: with o1.order 0 and o2.order 3 this returns -1, so o1 comes
			// before o2.
			if (o2.order > o1.order) {
				return -1;
			}

			if (o2.order < o1.order) {
				return 1;
			}

			return 0;
		}
	};

	private ArrayList<MediaItem> mediaItems = new ArrayList<>(0);
	/**
	 * entriesById and entries hold the same SelectedItem objects; the map finds one by global
	 * persistent ID, and the list gives grid order.
	 */
	private Map<String, SelectedItem> entriesById = new HashMap<>();
	private List<SelectedItem> entries = new ArrayList<>(0);
	/**
	 * The chosen entries, keyed by the same ID; the grid's click handler refuses any toggle that
	 * would leave it empty or take it past nine.
	 */
	private Map<String, SelectedItem> selectedEntries = new HashMap<>();
	/**
	 * Alternative layouts shown as pager pages; currentPage indexes this list and follows the page
	 * the user sees.
	 */
	private List<PhotoCollageLayout> pages = new ArrayList<>(0);
	private int currentPage;
	/**
	 * addCount and removeCount count every successful toggle, not the net change: selecting and
	 * then deselecting one item leaves both at 1.
	 */
	private int addCount;
	private int removeCount;
	/**
	 * Requested orientation captured in onVisible and put back in onHidden.
	 */
	private int savedOrientation;

	private static final class SelectedItem {

		MediaItem mediaItem;

		/**
		 * placed and the saved values are set only by syncEntries, which runs only from
		 * setCollage, so an item first selected later never has framing restored.
		 */
		boolean placed;
		float savedX;
		float savedY;
		float savedScale;
		Orientation savedOrientation;

		/**
		 * The item's position in the collage's item list when setCollage ran; getSelectedItems
		 * sorts by it.
		 */
		int order;

	}

	private final class LayoutPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page inflates its own collage view and tags it with its position, which the
			// DataSource methods use to index pages; reload pulls that page's cell data.
			View pageView = LayoutInflater.from(getActivity()).inflate(LayoutIds.collageLayoutPage, container, false);
			PhotoCollageView collageView = (PhotoCollageView)pageView.findViewById(ResourceIds.collageView);

			collageView.setTag(position);
			collageView.setDataSource(PhotoCollageLayoutController.this);
			collageView.reload();

			container.addView(pageView);
			return pageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

	}

	@Override
	public List<PhotoCollageOverlay> getOverlays(PhotoCollageView photoCollageView) {
		return null;
	}

	@Override
	public PhotoCollageBorder getBorder(PhotoCollageView photoCollageView) {
		// The tag is the position set in instantiateItem, so it indexes correctly only while pages
		// is the list this adapter was built for.
		int menuIndex = (int)photoCollageView.getTag();
		PhotoCollageLayout itemLayout = pages.get(menuIndex);

		return itemLayout.getBorder();
	}

	@Override
	public float getSpacing(PhotoCollageView photoCollageView) {
		int menuIndex = (int)photoCollageView.getTag();
		PhotoCollageLayout itemLayout = pages.get(menuIndex);

		return itemLayout.getSpacing();
	}

	@Override
	public float getCornerRadius(PhotoCollageView photoCollageView) {
		int menuIndex = (int)photoCollageView.getTag();
		PhotoCollageLayout itemLayout = pages.get(menuIndex);

		return itemLayout.getPadding();
	}

	@Override
	public int getCellCount2(PhotoCollageView photoCollageView) {
		int menuIndex = (int)photoCollageView.getTag();
		PhotoCollageLayout itemLayout = pages.get(menuIndex);

		return itemLayout.getCellCount();
	}

	@Override
	public PhotoCollageCell createCellData(PhotoCollageView photoCollageView, int cellIndex) {
		int menuIndex = (int)photoCollageView.getTag();
		PhotoCollageLayout itemLayout = pages.get(menuIndex);
		PhotoCollageCell cell = itemLayout.getCell(cellIndex);

		return cell;
	}

	private void cancelCoachMark() {
		// Removing pending callbacks drops the delayed coach mark; the preference is written
		// inside that callback, so a cancel before it runs leaves the mark to be scheduled again
		// on the next onVisible.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (coachMark != null) {
			coachMark.dismiss();
		}

		coachMark = null;
	}

	private void cancelImageLoading() {
		// Only the page views currently attached to the pager are reached.
		int pageCount = viewPager.getChildCount();

		for (int i = 0; i < pageCount; ++i) {
			PhotoCollageView collageView = (PhotoCollageView)viewPager.getChildAt(i).findViewById(ResourceIds.collageView);

			if (collageView != null) {
				collageView.cancelImageLoads();
			}
		}
	}

	private final class ThumbnailAdapter extends RecyclerView.Adapter {

		@Override
		public int getItemCount() {
			return entriesById.size();
		}

		@Override
		public int getItemViewType(int i) {
			// The layout ID doubles as the view type, so onCreateViewHolder inflates viewType
			// directly.
			return LayoutIds.collageLayoutThumbnail;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailHolder _holder = (ThumbnailHolder)holder;
			MediaItem mediaItem = entries.get(position).mediaItem;
			boolean isSelected = isSelected(mediaItem);

			// The click handler reads this position back through the holder tag on the select
			// area.
			_holder.position = position;
			_holder.thumbnail.setImageURL(mediaItem.getArtworkURL());
			_holder.selectButton.setSelected(isSelected);
			_holder.selectedBadge.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			View view = LayoutInflater.from(context).inflate(viewType, parent, false);
			ImageView imageView = (ImageView)view.findViewById(ResourceIds.thumbnailImage);
			ImageButton emblemButton = (ImageButton)view.findViewById(ResourceIds.selectButton);
			View selectedBadge = view.findViewById(ResourceIds.selectedBadge);
			View selectAreaView = view.findViewById(ResourceIds.selectArea);

			selectAreaView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThumbnailHolder holder = (ThumbnailHolder)v.getTag();
					MediaItem mediaItem = entries.get(holder.position).mediaItem;
					boolean isSelected = isSelected(mediaItem);

					// Keep at least one item selected and at most nine
					if (isSelected) {
						// Fewer than two selected means the tapped item is the only one selected,
						// so the tap is ignored.
						if (selectedEntries.size() < 2) {
							return;
						}
					}
					else {
						// With nine already selected, a message is shown through Toaster and
						// nothing changes.
						if (selectedEntries.size() >= 9) {
							Toaster.showOnce(getActivity(), ResourceIds2.maxSelectionReached);
							return;
						}
					}

					if (isSelected) {
						holder.selectButton.setSelected(false);
						holder.selectedBadge.setVisibility(View.GONE);
						deselectItem(mediaItem);
					}
					else {
						holder.selectButton.setSelected(true);
						holder.selectedBadge.setVisibility(View.VISIBLE);
						selectItem(mediaItem);
					}
				}
			});

			ThumbnailHolder holder = new ThumbnailHolder(view, imageView, emblemButton, selectedBadge);

			view.setTag(holder);
			selectAreaView.setTag(holder);

			return holder;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			((ThumbnailHolder)holder).thumbnail.onComplete();
			super.onViewRecycled(holder);
		}

	}

	private boolean isSelected(MediaItem mediaItem) {
		// Selection is matched by global persistent ID, not by object identity.
		return selectedEntries.get(mediaItem.getGlobalPersistentID()) != null;
	}

	private final class ThumbnailHolder extends RecyclerView.ViewHolder {

		private int position;
		public ImageView thumbnail;
		public ImageButton selectButton;
		private View selectedBadge;

		public ThumbnailHolder(View rootView, ImageView thumbnail, ImageButton selectButton, View selectedBadge) {
			super(rootView);

			this.thumbnail = thumbnail;
			this.selectButton = selectButton;
			this.selectedBadge = selectedBadge;
		}

	}

	public List<MediaItem> getMediaItems() {
		return mediaItems;
	}

	public int getAddCount() {
		return addCount;
	}

	@Override
	public int getModalTheme() {
		return StyleIds.dialogTheme;
	}

	public PhotoCollageLayout getCurrentCollage() {
		return pages.get(currentPage);
	}

	public boolean isPageNavigating() {
		return pageNavigating;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == ResourceIds.cancelButton) {
			dismiss(RESULT_CANCEL);
		}
		else if (id == ResourceIds.doneButton) {
			dismiss(RESULT_OK);
		}
		else if (id == ResourceIds.previousButton) {
			goToPreviousPage();
		}
		else if (id == ResourceIds.nextButton) {
			goToNextPage();
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View v = layoutInflater.inflate(LayoutIds.collageLayoutController, container, false);
		Resources res = getResources();

		v.findViewById(ResourceIds.cancelButton).setOnClickListener(this);

		((TextView)v.findViewById(ResourceIds.titleText)).setText(ResourceIds2.layoutTitle);

		Button button = (Button)v.findViewById(ResourceIds.doneButton);

		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);

		previousButton = (ImageButton)v.findViewById(ResourceIds.previousButton);
		previousButton.setOnClickListener(this);

		nextButton = (ImageButton)v.findViewById(ResourceIds.nextButton);
		nextButton.setOnClickListener(this);

		pagerAdapter = new LayoutPagerAdapter();
		viewPager = (ViewPager)v.findViewById(ResourceIds.viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		pageIndicator = (CircleIndicator)v.findViewById(ResourceIds.pageIndicator);
		pageIndicator.setViewPager(viewPager);
		// Runs after the adapter and indicator are attached, so the pager opens on the page that
		// setCollage chose.
		viewPager.setCurrentItem(currentPage, false);

		// Four grid columns on phones and five otherwise; the spacing decoration uses the same
		// count.
		int numColumns = isPhone() ? 4 : 5;
		GridSpacingDecoration decoration = new GridSpacingDecoration(
				res.getDimensionPixelSize(DimenIds.dimenGridSpacing),
				res.getDimensionPixelSize(DimenIds.dimenGridVerticalSpacing), numColumns);

		decoration.setInsets(0, 0, 0, res.getDimensionPixelSize(DimenIds.dimenGridBottomInset));

		thumbnailRecycler = (RecyclerView)v.findViewById(ResourceIds.thumbnailGrid);
		thumbnailRecycler.setHasFixedSize(true);
		thumbnailRecycler.setLayoutManager(new GridLayoutManager(getContext(), numColumns));
		thumbnailRecycler.addItemDecoration(decoration);

		thumbnailAdapter = new ThumbnailAdapter();
		thumbnailRecycler.setAdapter(thumbnailAdapter);

		updateNavigationButtons();
		updateIndicator();

		return v;
	}

	@Override
	public void onDestroyView() {
		cancelCoachMark();
		cancelImageLoading();

		pageIndicator = null;
		// Removing the listener before the views are dropped keeps page callbacks from reaching
		// the nulled buttons.
		viewPager.removeOnPageChangeListener(this);
		viewPager = null;
		pagerAdapter = null;
		previousButton = null;
		nextButton = null;
		thumbnailRecycler = null;
		thumbnailAdapter = null;

		super.onDestroyView();
	}

	@Override
	protected void onHidden() {
		cancelCoachMark();

		cancelImageLoading();

		// Restores the orientation saved in onVisible, so it relies on onVisible having run first.
		getActivity().setRequestedOrientation(savedOrientation);

		super.onHidden();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Idle ends any animated move started by goToNextPage or goToPreviousPage.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			setPageNavigating(false);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Keeping currentPage in step lets refreshLayout copy border and padding from the page on
		// screen.
		currentPage = position;
		updateNavigationButtons();
	}

	@Override
	protected void onVisible() {
		super.onVisible();

		Activity activity = getActivity();

		savedOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		refreshPageViews();

		// The flag is written only when the delayed runnable runs 200 ms later, so the mark is
		// scheduled on each onVisible until that runnable has run once.
		if (!PreferenceStore.getBoolean2("collage.edit.layout.cm.done", false)) {
			handler = new Handler();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handler = null;
					PreferenceStore.putBoolean("collage.edit.layout.cm.done", true);
					showCoachMark();
				}
			}, 200);
		}
	}

	private void addEntries(@NonNull List<MediaItem> addedItems) {
		// Numbering starts at the current entry count so that added items follow existing ones;
		// after setCollage resets the map, the first item gets 0.
		int order = entriesById.size();

		for (MediaItem mediaItem : addedItems) {
			SelectedItem se = new SelectedItem();

			se.mediaItem = mediaItem;
			se.order = order++;

			entriesById.put(mediaItem.getGlobalPersistentID(), se);
			entries.add(se);
		}
	}

	public void setCollage(@NonNull PhotoCollage collage) {
		PhotoCollageLayout layout = collage.getLayout();
		List<MediaItem> collageItems = collage.getItems();
		int cellCount = layout.getCellCount();

		// indexOfPage throws unless the alternatives include a layout with this collage's name.
		pages = PhotoCollageTemplates.getInstance().getAlternativeLayouts(layout);
		currentPage = indexOfPage(layout.getName());
		entries = new ArrayList<>(collageItems.size());
		entriesById = new HashMap<>(collageItems.size());
		selectedEntries = new HashMap<>(cellCount);

		addEntries(collage.getItems());

		// Only cells that hold an item mark entries as selected; items in no cell appear in the
		// grid unselected.
		for (int i = 0; i < cellCount; ++i) {
			PhotoCollageCell cell = layout.getCell(i);
			MediaEntity item = cell.item;

			if (item != null) {
				String key = item.getGlobalPersistentID();

				selectedEntries.put(item.getGlobalPersistentID(), entriesById.get(key));
			}
		}

		// Records each placed item's framing so that later rebuilds can put it back.
		syncEntries(layout);
	}

	private void deselectItem(@NonNull MediaItem mediaItem) {
		SelectedItem removed = selectedEntries.remove(mediaItem.getGlobalPersistentID());

		// Counting and rebuilding happen only when the item was actually selected.
		if (removed != null) {
			removeCount++;

			refreshLayout();
		}
	}

	private void selectItem(@NonNull MediaItem mediaItem) {
		if (!isSelected(mediaItem)) {
			String uid = mediaItem.getGlobalPersistentID();
			SelectedItem se = entriesById.get(uid);

			selectedEntries.put(uid, se);
			++addCount;

			refreshLayout();
		}
	}

	public List<MediaItem> getSelectedItems() {
		// Sorting by order returns items in collage-list order, not click order: with A, B and C
		// at 0, 1 and 2, selecting C and then A returns A, C.
		ArrayList<SelectedItem> selected = new ArrayList<SelectedItem>(selectedEntries.values());
		Collections.sort(selected, indexComparator);
		ArrayList<MediaItem> result = new ArrayList<>(selected.size());

		for (SelectedItem se : selected) {
			result.add(se.mediaItem);
		}

		return result;
	}

	private void syncEntries(PhotoCollageLayout layout) {
		int cellCount = layout.getCellCount();

		for (int i = 0; i < cellCount; ++i) {
			PhotoCollageCell cell = layout.getCell(i);
			MediaEntity item = cell.item;

			if (item != null) {
				String key = item.getGlobalPersistentID();
				SelectedItem se = entriesById.get(key);

				// savedX holds the cell's scale, savedY its pivotX and savedScale its pivotY;
				// restoreEntryStates writes them back with the same mapping.
				se.savedX = cell.scale;
				se.savedY = cell.pivotX;
				se.savedScale = cell.pivotY;
				se.savedOrientation = layout.getCell(i).getOrientation();
				se.placed = true;
			}
		}
	}

	private void restoreEntryStates(PhotoCollageLayout layout) {
		for (SelectedItem se : selectedEntries.values()) {
			int index = layout.indexOfItem(se.mediaItem);

			// Framing is restored only for an item that sits in this layout, was recorded earlier
			// and now lies in a cell of the same orientation; otherwise the cell keeps the
			// layout's own values.
			if (index != -1 && se.placed) {
				if (layout.getCell(index).getOrientation() == se.savedOrientation) {
					PhotoCollageCell cell = layout.getCell(index);

					cell.scale = se.savedX;
					cell.pivotX = se.savedY;
					cell.pivotY = se.savedScale;
				}
			}
		}
	}

	public int getRemoveCount() {
		return removeCount;
	}

	private void updateFrames() {
		for (PhotoCollageLayout layout : pages) {
			restoreEntryStates(layout);
		}
	}

	private int indexOfPage(@NonNull String layoutName) {
		int index = 0;

		for (PhotoCollageLayout layout : pages) {
			if (layout.getName().equals(layoutName)) {
				return index;
			}

			++index;
		}

		throw new IllegalStateException();
	}

	/**
	 * The range ends are guarded because updateNavigationButtons hides each button on the first or
	 * last page.
	 */
	private void goToNextPage() {
		setPageNavigating(true);
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
	}

	private void goToPreviousPage() {
		setPageNavigating(true);
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
	}

	private void refreshLayout() {
		PhotoCollageLayout layout = getCurrentCollage();
		List<MediaItem> chosenItems = getSelectedItems();
		// The new layout is built from the selected items in order, then given a copy of the
		// current page's border and its padding so the style carries over.
		PhotoCollageLayout newCollage = PhotoCollageTemplates.getInstance().createLayout(chosenItems);

		newCollage.setBorder(new PhotoCollageBorder(layout.getBorder()));
		newCollage.setPadding(layout.getPadding());

		// currentPage becomes the new layout's position among its alternatives, and updateFrames
		// reapplies the saved framing on every page.
		pages = PhotoCollageTemplates.getInstance().getAlternativeLayouts(newCollage);
		currentPage = indexOfPage(newCollage.getName());

		updateFrames();

		// Replacing the adapter makes the pager discard page views whose tags index the old pages
		// list and build new ones; the indicator is then bound to the pager again.
		viewPager.setAdapter(null);
		pagerAdapter = new LayoutPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(viewPager);
		viewPager.setCurrentItem(currentPage, false);

		updateIndicator();
		updateNavigationButtons();
		refreshPageViews();
	}

	private void refreshPageViews() {
		int pageCount = viewPager.getChildCount();

		for (int i = 0; i < pageCount; ++i) {
			PhotoCollageView collageView = (PhotoCollageView)viewPager.getChildAt(i).findViewById(ResourceIds.collageView);

			if (collageView != null) {
				collageView.reload();
			}
		}
	}

	private void setPageNavigating(boolean b) {
		pageNavigating = b;
	}

	private void showCoachMark() {
		if (coachMark == null) {
			coachMark = new CoachMarkPopover();
		}

		coachMark.setAnchorPosition(3);
		coachMark.setMessageResId(ResourceIds2.coachMarkMessage);
		coachMark.setSubtitleResId(ResourceIds2.coachMarkSubtitle);
		coachMark.setButtonTextResId(ResourceIds2.coachMarkButton);
		coachMark.show(pageIndicator, null);
	}

	private void updateIndicator() {
		// Hidden, but still taking its space, when there is only one page.
		pageIndicator.setVisibility(pages.size() > 1 ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateNavigationButtons() {
		// With three pages, only next shows at page 0 and only previous shows at page 2.
		previousButton.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
		nextButton.setVisibility(currentPage < pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

}
