/*
 * Runs a modal grid editor over a theme's scene selections, where the user taps cells to select or
 * deselect them, opens a per-cell menu to trim, duplicate or remove a scene, and drags cells to
 * reorder them. startEditing must run first: it builds the working selections list, and
 * rebuildSelectionState derives the segments list and the selected set from it. The TableView
 * pulls rows through the data-source methods, and each row holds columnCount SegmentView cells.
 * While dragging, an IndexList tracks the live display order, and on drop the segments list is
 * reordered and the selections are permuted to match. After dismissal, the caller reads the
 * selections and the counters through the getters.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.util.IMPUtil;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.MediaItemRanker;
import app.media4.PreferenceStore;
import app.media4.RowLayout;
import app.media4.SegmentView;
import app.media4.ToastNotifier;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RealTimesContentFilterViewController extends ViewController
	implements TableView.TableDataSource, TableView.DragAndDropDelegate, View.OnClickListener, SegmentView.OnClickHandler {

	/**
	 * Starting value of computeTotalDuration, added once whatever the selection.
	 */
	private static final long DEFAULT_PHOTO_SEGMENT_DURATION = 6500;

	/**
	 * Draws the view into a bitmap, then copies that bitmap into a larger one, inset by
	 * borderWidth on every side over a rectangle filled with borderColor. Example: a 100x100 view
	 * with borderWidth 4 gives a 108x108 result. Both statics are set in onCreateContentView, so
	 * this must only run after the content view exists. The intermediate bitmap is recycled before
	 * returning.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap createBorderedBitmap(View view) {
		Bitmap resultBitmap;
		Bitmap bitmap = null;

		// create bitmap from view
		bitmap = Bitmap.createBitmap(view.getWidth() , view.getHeight() , Bitmap.Config.ARGB_8888);

		// capture view
		Canvas canvas = new Canvas(bitmap);
		// Lays the view out again at its current bounds before drawing it into the canvas.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		view.draw(canvas);

		// draw border
		Paint borderPaint = new Paint(Paint.DITHER_FLAG);
		borderPaint.setColor(borderColor);
		borderPaint.setAlpha(255);
		borderPaint.setStyle(Paint.Style.FILL);

		Paint resultPaint = new Paint(Paint.DITHER_FLAG);
		resultPaint.setAlpha(255);

		// create bitmap with bigger size
		Rect rect = new Rect(0, 0, bitmap.getWidth() + 2 * borderWidth, bitmap.getHeight() + 2 * borderWidth);
		resultBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

		// draw scene with border into new bitmap
		Canvas resultCanvas = new Canvas(resultBitmap);
		// The fill covers the whole result, and the scene drawn next covers all of it except the
		// outer borderWidth band.
		resultCanvas.drawRect(rect, borderPaint);
		resultCanvas.drawBitmap(bitmap, 0 + borderWidth, 0 + borderWidth, resultPaint);
		bitmap.recycle();

		return resultBitmap;
	}

	// doubly linked list of segment indices in their displayed order while dragging
	private static class IndexList {

		private static class Node {

			int value;
			Node previous;
			Node next;

			public Node(int value) {
				this.value = value;
			}
		}

		private Node head;
		private Node tail;

		/**
		 * Fixes the head and tail when the node is at either end, otherwise relinks its
		 * neighbours. The node's own links are left as they are.
		 */
		private void unlink(Node node) {
			if (node == head) {
				head = node.next;
			} else {
				node.previous.next = node.next;
			}

			if (node == tail) {
				tail = node.previous;
			} else {
				node.next.previous = node.previous;
			}
		}

		/**
		 * Walks from the head counting positions, and throws if index is past the end, so it never
		 * returns null.
		 */
		private Node nodeAt(int index) {
			int i = 0;
			Node node = head;
			while (node != null) {
				if (i == index) {
					return node;
				}

				++i;
				node = node.next;
			}

			throw new IndexOutOfBoundsException("getNodeAt: " + index);
		}

		private boolean isEmpty() {
			return head == null;
		}

		/**
		 * Walks the list in O(n), so each call made while rebinding a row costs a walk from the
		 * head.
		 */
		public int valueAt(int index) {
			int i = 0;
			Node node = head;
			while (node != null) {
				if (i == index) {
					return node.value;
				}

				++i;
				node = node.next;
			}

			throw new IndexOutOfBoundsException("getKeyAt: " + index);
		}

		public void clear() {
			Node node = head;
			while (node != null) {
				Node next = node.next;
				unlink(node);
				node = next;
			}

			head = null;
			tail = null;
		}

		/**
		 * Places value directly after the node at position index. If that node was the tail, the
		 * new node becomes the tail.
		 */
		public void insertAfter(int index, int value) {
			// find insertion point
			Node node = nodeAt(index);
			if (node == null) {
				node = tail;
			}

			// insert node after target
			Node newNode = new Node(value);
			Node nextNode = node.next;
			if (nextNode != null) {
				nextNode.previous = newNode;
				newNode.next = nextNode;
			}
			node.next = newNode;
			newNode.previous = node;

			if (node == tail) {
				tail = newNode;
			}
		}

		/**
		 * Places value directly before the node at position index. If that node was the head, the
		 * new node becomes the head.
		 */
		public void insertBefore(int index, int value) {
			// find insertion point
			Node node = nodeAt(index);
			if (node == null) {
				node = head;
			}

			// insert node before target
			Node newNode = new Node(value);
			Node previousNode = node.previous;
			if (previousNode != null) {
				previousNode.next = newNode;
				newNode.previous = previousNode;
			}
			newNode.next = node;
			node.previous = newNode;

			if (node == head) {
				head = newNode;
			}
		}

		public void addLast(int value) {
			Node node = new Node(value);
			if (isEmpty()) {
				head = node;
			} else {
				tail.next = node;
				node.previous = tail;
			}

			tail = node;
		}

		/**
		 * Finds the first node holding value, starting from the head, and unlinks it.
		 */
		public void removeValue(int value) {
			if (isEmpty()) {
				return;
			}

			// search for node with value
			Node node = head;
			while (node != null) {
				if (node.value == value) {
					break;
				}

				node = node.next;
			}

			// remove matching node
			unlink(node);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[ ");
			Node node = head;
			while (node != null) {
				sb.append(node.value);
				node = node.next;
				if(node != null) {
					sb.append(", ");
				}
			}
			sb.append(" ]");
			return sb.toString();
		}
	}

	/**
	 * Where a touch landed in the grid: the row view, the cell, the row and column, and the flat
	 * segment index. A value of -1 or null means unset.
	 */
	public static class CellPosition {

		public RowLayout row;
		public View cell;
		public int rowIndex;
		public int columnIndex;
		public int index;

		public void reset() {
			row = null;
			cell = null;
			rowIndex = -1;
			columnIndex = -1;
			index = -1;
		}

		/**
		 * Valid only after findCellAt has filled in every field.
		 */
		public boolean isValid() {
			return (row != null) && (cell != null) && (rowIndex != -1) && (columnIndex != -1) && (index != -1);
		}
	}

	/**
	 * Set in onCreateContentView and read by the static createBorderedBitmap.
	 */
	private static int borderColor;
	private static int borderWidth;

	private StoryEditorBroadcastEvent broadcastEvent;

	/**
	 * Mirrors the selections list in order, with one entry per selection, and is rebuilt by
	 * rebuildSelectionState. Drop reorders it first, and the selections are then permuted to
	 * follow.
	 */
	private List<Segment> segments;
	private TableView tableView;
	private RealTimesGroup group;
	private Theme theme;
	private List<SceneSelection> originalSelections;
	/**
	 * The working list edited in this screen. getSelections returns it, and it stays available
	 * after willDismiss.
	 */
	private List<SceneSelection> selections;
	private Set<Segment> selectedSegments = new HashSet<>();
	private int unselectedPhotoCount;
	private int unselectedVideoCount;
	private int selectedPhotoCount;
	private int selectedVideoCount;
	private TextView countLabel;
	private TextView durationLabel;
	private ImageButton closeButton;
	private Button doneButton;
	/**
	 * Number of selections at the last rebuild. It bounds hit-testing in findCellAt and the size
	 * of the drag IndexList.
	 */
	private int selectionCount;
	private boolean photoTapped = false;
	private boolean hasPendingChange;

	// drag and drop
	private View floatingView;
	private IndexList indexList;
	private CellPosition dragSource;
	private CellPosition dropTarget;
	/**
	 * Flat index where the dragged segment currently shows. refreshRowsAfterMove compares it with
	 * the new target to skip repeat work.
	 */
	private int displayedIndex;
	private int dragStartIndex;

	private boolean showsAnalysis = false;
	private Set<MediaItem> duplicateItems;

	private boolean updatingOnVisible;
	private int columnCount;
	private int editCount = 0;
	private long totalDuration;
	/**
	 * The most recently selected segment is at the front. Deselecting removes the segment from
	 * here.
	 */
	private Deque<Segment> recentlyAdded = new LinkedList<>();
	private Map<String, MediaItem> downloadedItems = new HashMap<>();
	private boolean hasOrderChanged;
	private Integer pendingIndex;
	private boolean hasMediaSelected;
	private int insertCount = 0;

	/**
	 * On tablets, two modal widths are set as fractions of the screen.
	 */
	public RealTimesContentFilterViewController(StoryEditorBroadcastEvent broadcastEvent) {
		this.broadcastEvent = broadcastEvent;
		if (isTablet()) {
			setModalWidth(0.90f, 1);
			setModalWidth(0.65f, 2);
		}
	}

	/**
	 * Called after a drop or a cancel, once reloadData has rebound the grid from segments.
	 */
	private void clearDragState() {
		if (dropTarget != null) {
			dropTarget.reset();
			dropTarget = null;
		}
		if (dragSource != null) {
			dragSource.reset();
			dragSource = null;
		}
		if (indexList != null) {
			indexList.clear();
			indexList = null;
		}
	}

	//==============================
	// Selection
	//==============================
	private void selectSegment(Segment segment) {
		hasPendingChange = true;
		recentlyAdded.addFirst(segment);

		selectedSegments.add(segment);
		if (segment.isImageSegment()) {
			++selectedPhotoCount;
		} else {
			++selectedVideoCount;
		}
		onSelectionChanged(selectedSegments);
	}

	private void deselectSegment(Segment segment) {
		hasPendingChange = false;
		recentlyAdded.remove(segment);

		selectedSegments.remove(segment);
		if (segment.isImageSegment()) {
			++unselectedPhotoCount;
		} else {
			++unselectedVideoCount;
		}
		onSelectionChanged(selectedSegments);
	}

	/**
	 * Selection flags on the selections are derived from the set, so syncSelectionFlags has to run
	 * before the labels and the media check read them.
	 */
	protected void onSelectionChanged(Set<Segment> selectedSegments) {
		// propagate selection state over to selections
		syncSelectionFlags();
		updateLabels();
		updateHasMediaSelected();
	}

	/**
	 * Reports a change when the sizes differ, or when any position has both entries enabled but
	 * not equal. Positions where either entry is disabled are not compared.
	 */
	private boolean hasSelectionChanged() {
		if (originalSelections.size() != selections.size()) {
			return true;
		}

		for (int i = 0; i < originalSelections.size(); ++i) {
			SceneSelection s0 = originalSelections.get(i);
			SceneSelection s1 = selections.get(i);
			if (s0.isEnabled() && s1.isEnabled() && !s0.equals(s1)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stops counting at the second enabled selection. The remove menu item depends on this result.
	 */
	private boolean hasMultipleSelected() {
		int selectedCount = 0;
		for (SceneSelection selection : selections) {
			if (selection.isEnabled() && (++selectedCount > 1)) {
				return true;
			}
		}
		return selectedCount > 1;
	}

	//==============================
	// UI
	//==============================
	private void rebuildSelectionState() {
		selectedSegments.clear();
		segments.clear();

		int cnt = selections.size();
		for (int i = 0; i < cnt; ++i) {
			SceneSelection selection = selections.get(i);
			Segment segment = selection.getSegment();
			if ((segment != null) && selection.isSelected()) {
				selectedSegments.add(segment);
			}

			segments.add(segment);
		}

		selectionCount = cnt;
	}

	private void showCannotFinishAlert() {
		Resources resources = getResources();
		OptionDialogController.showWithOneButton(
				resources.getString(StringIds.no_media_selected_title),
				resources.getString(StringIds.no_media_selected_message),
				resources.getString(StringIds.ok_button),
				new PresentationCompletionHandler() {
					@Override
					public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
					}
				});
	}

	private void showTips() {
		if (!PreferenceStore.getBoolean2("RealTimesContentFilterViewController.firstEntry", false)) {
			PreferenceStore.putBoolean("RealTimesContentFilterViewController.firstEntry", true);
			ToastNotifier.getInstance().showMessage(StringIds.first_entry_tip);
		}
		else if (!PreferenceStore.getBoolean2("RealTimesContentFilterViewController.tapPencilPref", false)) {
			if (hasVideoInFirstSegments()) {
				PreferenceStore.putBoolean("RealTimesContentFilterViewController.tapPencilPref", true);
				ToastNotifier.getInstance().showMessage(StringIds.tap_pencil_tip);
			}
		}
	}

	/**
	 * Moves the dragged segment to the drop target in the index list, then rebinds cells outward
	 * from the target: forward through later rows, then backward through earlier rows. Example
	 * with five items, dragging index 1 to target 3: removing 1 gives [0,2,3,4], and
	 * insertAfter(2,1) gives [0,2,3,1,4], so 1 now sits at position 3. Dragging 3 to target 1
	 * instead gives [0,3,1,2,4] through insertBefore.
	 */
	private void refreshRowsAfterMove() {
		// check if there's a change since the last update
		if (displayedIndex == dropTarget.index) {
			return;
		}

		// show floating view to hide if modified by re-binding in refresh below
		SegmentView scv = null;
		// The previously hidden cell may now be rebound to another segment, so it is made visible
		// first. The new drop cell is hidden at the end.
		floatingView.setVisibility(View.VISIBLE);

		// build new ordering
		int currentIndex = dropTarget.index;
		indexList.removeValue(dragStartIndex);
		// Moving forward, removing the value shifts later positions down by one. Inserting after
		// currentIndex - 1 therefore puts the value at currentIndex.
		if (currentIndex > displayedIndex) {
			indexList.insertAfter(currentIndex - 1, dragStartIndex);
		} else {
			indexList.insertBefore(currentIndex, dragStartIndex);
		}

		// walk forwards to updated rows to refresh
		// STEP 1: fill current row starting from moved entry
		RowLayout row = dropTarget.row;
		int index = dropTarget.index + 1;
		boolean looping = false;
		while (row != null) {
			// free up images as they may have changed
			cancelImageLoading(row);

			// main row
			int start = 0;
			// Only on the first row does the drop column get the dragged segment, and that cell
			// becomes the new floatingView. Later rows start at column 0.
			if (!looping) {
				start = dropTarget.columnIndex;
				scv = (SegmentView) row.getChildAt(start);
				scv.release();
				bindSceneCell(scv, segments.get(dragStartIndex));
				scv.refresh();
				floatingView = scv;
				++start;
				looping = true;
			}

			int colCount = row.getChildCount();
			// Stops either at the end of the row or once every selection index has been bound.
			for (int j = start; (j < colCount) && (index < selectionCount); ++j, ++index) {
				SegmentView c = (SegmentView) row.getChildAt(j);
				c.release();
				bindSceneCell(c, segments.get(indexList.valueAt(index)));
				c.refresh();
			}

			// go to next row
			row = row.getNextRow();
			if (row == null) {
				break;
			}
		}

		// walk backwards from original drop target
		// STEP 2: fill previous rows and their next rows
		row = dropTarget.row;
		// Walks from the cell just before the drop target toward the start of the grid. On each
		// earlier row it starts from the last column.
		index = dropTarget.index - 1;
		int colIndex = dropTarget.columnIndex - 1;
		while (row != null) {
			// free up images as they may have changed
			cancelImageLoading(row);

			// backfill previous row
			while ((colIndex >= 0) && (index >= 0)) {
				SegmentView c = (SegmentView) row.getChildAt(colIndex);
				c.release();
				bindSceneCell(c, segments.get(indexList.valueAt(index)));
				c.refresh();
				--colIndex;
				--index;
			}

			// go to previous row
			row = row.getPreviousRow();
			if (row == null) {
				break;
			}

			// start at last col since we are looking backwards
			int colCount = row.getChildCount();
			colIndex = colCount - 1;
		}

		floatingView.setVisibility(View.INVISIBLE);

		// remember the current drop target for next call
		displayedIndex = currentIndex;
	}

	/**
	 * Refreshes hasOrderChanged and totalDuration as well as the text. The count label shows
	 * selected over total, and the duration label is hidden when nothing is selected.
	 */
	private void updateLabels() {
		hasOrderChanged = hasSelectionChanged();
		int numSelected = selectedSegments.size();
		totalDuration = computeTotalDuration();
		countLabel.setText(getString(StringIds.selected_count_format, numSelected, segments.size()));
		if (numSelected > 0) {
			durationLabel.setText(getString(StringIds.duration_format, formatDuration(totalDuration)));
			durationLabel.setVisibility(View.VISIBLE);
		} else {
			durationLabel.setVisibility(View.INVISIBLE);
		}
	}

	//==============================
	// TableViewDragAndDropDelegate
	//==============================
	@Override
	public boolean canStartDrag(TableView tableView, int section, View row, PointF touchPosition) {
		// Only grid rows can start a drag.
		return (row instanceof RowLayout);
	}

	/**
	 * Returns null, and so starts no visual drag, when the touch is not on a cell holding a
	 * segment. Otherwise it builds the identity order, hides the source cell and returns the
	 * bordered snapshot.
	 */
	@Override
	public Bitmap createDragBitmap(TableView tableView, int section, View row, PointF touchPosition) {
		// allocate drag position
		dragSource = new CellPosition();
		dropTarget = new CellPosition();

		// find drag entry position
		findCellAt((RowLayout) row, section, touchPosition, dragSource);
		if (!dragSource.isValid()) {
			return null;
		}

		// create current ordered list
		indexList = new IndexList();
		dragStartIndex = dragSource.index;
		for (int i = 0; i < selectionCount; ++i) {
			indexList.addLast(i);
		}

		// remember the currently displayed position of the dragged entry
		displayedIndex = dragStartIndex;

		// hide drag entry (to avoid showing repeatedly as dragging over the same row)
		floatingView = dragSource.cell;
		floatingView.setVisibility(View.INVISIBLE);

		// create drag feedback bitmap
		return createBorderedBitmap(dragSource.cell);
	}

	/**
	 * Same handling as onDragMoved: rows that are not grid rows, or touches outside a filled cell,
	 * leave the display unchanged.
	 */
	@Override
	public void onDragScrolled(TableView tableView, int section, View row, PointF touchPosition) {
		if ((row == null) || !(row instanceof RowLayout)) {
			return;
		}

		// find current drop target position
		findCellAt((RowLayout) row, section, touchPosition, dropTarget);
		if (!dropTarget.isValid()) {
			return;
		}

		// reposition drag entry
		refreshRowsAfterMove();
	}

	@Override
	public void onDragMoved(TableView tableView, int section, View row, PointF touchPosition) {
		if ((row == null) || !(row instanceof RowLayout)) {
			return;
		}

		// find current drop target position
		findCellAt((RowLayout) row, section, touchPosition, dropTarget);
		if (!dropTarget.isValid()) {
			return;
		}

		// reposition drag entry
		refreshRowsAfterMove();
	}

	/**
	 * The drop position is checked again here. With both ends valid, the segment is moved in
	 * segments and the selections are reordered to match. reloadData then rebinds every visible
	 * cell from segments, which also clears the preview layout made during the drag.
	 */
	@Override
	public void onDragDropped(TableView tableView, int section, View row, PointF touchPosition) {
		// find current drop target position
		findCellAt((RowLayout) row, section, touchPosition, dropTarget);

		if (floatingView != null) {
			floatingView.setVisibility(View.VISIBLE);
		}

		if (dropTarget.isValid() && dragSource.isValid()) {
			// reposition drag entry
			int sourceIndex = (dragSource.rowIndex * columnCount) + dragSource.columnIndex;
			int targetIndex = (dropTarget.rowIndex * columnCount) + dropTarget.columnIndex;

			Segment segment = segments.get(sourceIndex);
			segments.remove(sourceIndex);
			if (targetIndex >= selectionCount) {
				segments.add(segment);
			} else {
				segments.add(targetIndex, segment);
			}

			if (sourceIndex != targetIndex) {
				broadcastEvent.incrementScenesRearrangedCount();
			}

			// and now all selections
			reorderSelections();
		}

		reloadData();
		clearDragState();
	}

	/**
	 * Only shows the hidden cell again and reloads. segments and selections are unchanged, because
	 * reordering happens only on drop.
	 */
	@Override
	public void onDragCancelled(TableView tableView, PointF touchPosition) {
		// show drag entry (that was hidden by the creation of the drag bitmap)
		if (floatingView != null) {
			floatingView.setVisibility(View.VISIBLE);
		}

		reloadData();
		clearDragState();
	}

	/**
	 * Maps each segment to its position in segments, then cycle-sorts selections with swaps until
	 * each slot i holds the selection whose segment belongs at i. Example: with segments [B,A,C]
	 * and selections [A,B,C], at i = 0 A maps to 1, so slots 1 and 0 are swapped, giving [B,A,C].
	 */
	private void reorderSelections() {
		Map<Segment, Integer> indices = new HashMap<>();
		int cnt = 0;
		for (Segment segment : segments) {
			indices.put(segment, cnt);
			++cnt;
		}

		for (int i = 0; i < selections.size(); ++i) {
			int current = indices.get(selections.get(i).getSegment());
			while (current != i) {
				swapSelections(current, i);
				current = indices.get(selections.get(i).getSegment());
			}
		}
	}

	/**
	 * Attaches the item to every enabled selection whose segment's media has the same global
	 * persistent ID. Duplicated scenes of the same media are therefore all updated.
	 */
	protected void updateSegmentMedia(MediaItem item) {
		if (item == null) {
			return;
		}

		for (SceneSelection selection : selections) {
			if (selection.isEnabled()) {
				MediaEntity entity = selection.getSegment().getMediaItem();
				if ((entity != null) && item.getGlobalPersistentID().equals(entity.getGlobalPersistentID())) {
					selection.getSegment().attachMediaItem(item);
				}
			}
		}
	}

	//==============================
	// TableViewDataSource
	//==============================
	@Override
	public int getNumberOfSections() {
		return 1;
	}

	/**
	 * Ceiling division of segments by columns. Example: 7 segments in 3 columns gives 2, and since
	 * 6 < 7, the result is 3 rows.
	 */
	@Override
	public int getNumberOfRowsForSection(int section) {
		int numberOfRows = segments.size() / columnCount;
		if ((numberOfRows * columnCount) < segments.size()) {
			++numberOfRows;
		}
		return numberOfRows;
	}

	@Override
	public boolean hasHeaderForSection(int section) {
		return false;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getSectionHeaderViewType(int section) {
		return 0;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 0;
	}

	@Override
	public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
		return null;
	}

	@Override
	public int getRowViewType(int section, int index) {
		return 0;
	}

	@Override
	public int getRowViewTypeCount() {
		return 1;
	}

	/**
	 * New rows get exactly columnCount cells. Each cell is rebound, and cells past the last
	 * segment are made invisible rather than removed, which keeps every row the same width.
	 */
	@Override
	public View getRowView(int section, int index, View convertView, ViewGroup parent) {
		// reuse or create row view
		Context context = getActivity();
		Resources resources = getResources();
		RowLayout rowView = null;
		int segCount = segments.size();
		int segIndex = index * columnCount;
		if (convertView == null) {
			rowView = new RowLayout(context);
			rowView.setColumnSpacing(resources.getDimensionPixelSize(DimenIds.grid_column_spacing));
			rowView.setCellAspectRatio(1.0f);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			rowView.setLayoutParams(params);
			for (int i = 0; i < columnCount; ++i) {
				SegmentView cell = createSceneCell(context);
				rowView.addView(cell);
			}
		} else {
			rowView = (RowLayout) convertView;
		}

		// update cells
		for (int i = 0; i < columnCount; ++i, ++segIndex) {
			SegmentView scv = (SegmentView) rowView.getChildAt(i);
			scv.release();
			if (segIndex < segCount) {
				bindSceneCell(scv, segments.get(segIndex));
				scv.setVisibility(View.VISIBLE);
			} else {
				scv.setVisibility(View.INVISIBLE);
			}

			scv.refresh();
		}

		// padding based on last row
		int paddingBottom = segIndex >= segCount ? resources.getDimensionPixelSize(DimenIds.last_row_padding_bottom) : resources.getDimensionPixelSize(DimenIds.row_padding_bottom);
		rowView.setPadding(0, 0, 0, paddingBottom);

		return rowView;
	}

	/**
	 * Clears thumbnails and the neighbour links of a row about to be recycled.
	 */
	@Override
	public void prepareViewForReuse(View view) {
		cancelImageLoading(view);

		if (view instanceof RowLayout) {
			RowLayout row = (RowLayout) view;
			row.setPreviousRow(null);
			row.setNextRow(null);
		}
	}

	private SegmentView createSceneCell(Context context) {
		SegmentView c = new SegmentView(context);
		c.setClickable(true);
		c.setOnClickHandler(this);
		return c;
	}

	/**
	 * Truncates to whole seconds and shows minutes only when nonzero. Example: 75500 ms becomes 75
	 * s, shown as 1 with the minutes suffix, then 15 with the seconds suffix. 45000 ms shows only
	 * 45 with the seconds suffix.
	 */
	private String formatDuration(long millis) {
		long seconds = millis / 1000;
		long remainingSeconds = seconds % 60;
		long minutes = seconds / 60;
		StringBuilder sb = new StringBuilder();
		if (minutes != 0) {
			sb.append(minutes);
			sb.append(getString(StringIds.minutes_suffix));
			sb.append(" ");
		}

		sb.append(remainingSeconds);
		sb.append(getString(StringIds.seconds_suffix));
		return sb.toString();
	}

	/**
	 * Selected state comes from selectedSegments. Analysis flags are set only for image segments
	 * while the analysis setting is on.
	 */
	private void bindSceneCell(final SegmentView c, Segment segment) {
		c.setScene(segment);
		c.setEnabled(true);
		c.setSelected(selectedSegments.contains(segment));
		if (showsAnalysis && segment.isImageSegment()) {
			c.setIsDuplicate(duplicateItems.contains(segment.getMediaItem()));
			c.setShowsAnalysisData(true);
		}
	}

	private void reloadData() {
		// update data
		if (tableView != null) {
			cancelImageLoading();
			tableView.notifyDataChanged();
		}
	}

	/**
	 * Hit-tests each child of the row and takes its column count from the row's children. A hit on
	 * an empty trailing cell, with index ≥ selectionCount, leaves the position reset and invalid.
	 */
	private void findCellAt(RowLayout row, int rowIndex, PointF touchPosition, CellPosition cellPosition) {
		cellPosition.reset();
		if (row == null) {
			return;
		}

		int colCount = row.getChildCount();
		for (int i = 0; i < colCount; ++i) {
			View cell = row.getChildAt(i);
			int index = (rowIndex * colCount) + i;
			if (DisplayUtils.isPointInsideView(cell, touchPosition.x, touchPosition.y) && (index < selectionCount)) {
				cellPosition.row = row;
				cellPosition.cell = cell;
				cellPosition.rowIndex = rowIndex;
				cellPosition.columnIndex = i;
				cellPosition.index = index;
				return;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void cancelImageLoading(View row) {
		if (row instanceof RowLayout) {
			RowLayout rl = (RowLayout) row;
			int colCount = rl.getChildCount();
			for (int i = 0; i < colCount; ++i) {
				View cell = rl.getChildAt(i);
				if (cell instanceof SegmentView) {
					((SegmentView) cell).clearThumbnail();
				}
			}
		}
	}

	private void cancelImageLoading() {
		if (tableView != null) {
			List<View> visibleRows = tableView.getVisibleTableViewCells();
			for (View row : visibleRows) {
				cancelImageLoading(row);
			}
		}
	}

	//==============================
	// SegmentView.OnClickHandler
	//==============================
	@Override
	public void onClick(View view, int tag) {
		// get selected cell and position
		SegmentView c = (SegmentView) view;
		Segment segment = c.getScene();

		// handle click
		switch (tag) {
			case 0:
				if (selectedSegments.contains(segment)) {
					deselectSegment(segment);
				} else {
					selectSegment(segment);
				}
				reloadData();
				break;
			case 1:
				showSegmentMenu(c, segment);

				break;
		}
	}

	/**
	 * Menu values are 0 for edit, 1 for duplicate and 2 for remove. Edit needs real media that the
	 * app config supports, and duplicate needs real media.
	 */
	private void showSegmentMenu(SegmentView sceneView, final Segment segment) {
		Menu menu = Menu.createMenu();
		if (segment.isRealMedia() && AppConfigHolder.getAppConfig().supportsMediaItem(segment.getMediaItem())) {
			menu.addItemFromResource(segment.isVideoSegment() ? StringIds.edit_video : StringIds.edit_photo, 0); // edit
		}

		if (segment.isRealMedia()) {
			menu.addItemFromResource(segment.isVideoSegment() ? StringIds.duplicate_video : StringIds.duplicate_photo, 1); // duplicate
		}

		// remove is available for non-media segments or when more than one scene is enabled
		if (!segment.isRealMedia() || hasMultipleSelected()) {
			menu.addItemFromResource(StringIds.remove_scene, 2); // remove
		}

		MenuController menuController = new MenuController(menu);
		// Offsets subtract half the cell size from the view's menu anchor, with centre gravity.
		menuController.showAtOffset(sceneView,
				sceneView.getContextMenuAlignOffsetX() - sceneView.getWidth() / 2,
				sceneView.getContextMenuAlignOffsetY() - sceneView.getHeight() / 2,
				Gravity.CENTER, new MenuController.MenuCompletionListener() {
					@Override
					public void menuControllerDidComplete(MenuController menuController, MenuItem menuItem, int selected) {
						if (menuItem != null) {
							switch (menuItem.getValue()) {
								case 0:
									openSegment(segment);
									break;
								case 1:
									insertSceneCopy(segment);
									break;
								case 2:
									removeSegment(segment);
									break;
							}
						}
					}
				});
	}

	/**
	 * Inserts a copy of the segment right after the first selection holding an equal segment. It
	 * then rebuilds the derived lists, labels and grid, and counts the duplication by media type.
	 */
	private void insertSceneCopy(Segment segment) {
		int index = 0;
		while (index < selections.size()) {
			if (selections.get(index).getSegment().equals(segment)) {
				break;
			}
			++index;
		}

		selections.add(index + 1, new SceneSelection(copySegment(segment), false));
		rebuildSelectionState();
		updateLabels();
		reloadData();
		++insertCount;
		if (segment.isImageSegment()) {
			broadcastEvent.incrementDuplicatedPhotoCount();
		} else {
			broadcastEvent.incrementDuplicatedVideoCount();
		}
	}

	/**
	 * Adds each enabled, selected segment's duration minus one second to the base value. Example:
	 * two selected segments of 5000 and 3000 ms give 6500 + 4000 + 2000 = 12500 ms.
	 */
	private long computeTotalDuration() {
		long total = DEFAULT_PHOTO_SEGMENT_DURATION;
		for (SceneSelection selection : selections) {
			if (selection.isEnabled() && selection.isSelected()){
				total += selection.getSegment().getDuration() - 1000L;
			}
		}
		return total;
	}

	/**
	 * Video segments go to the trimmer, downloading first if needed. Photo segments only set the
	 * photoTapped flag once.
	 */
	private void openSegment(final Segment segment) {
		if (segment.isVideoSegment()) {
			editVideoSegmentAfterDownload((VideoSegment) segment);
		} else if (segment.isImageSegment()) {
			onPhotoSegmentOpened((PhotoSegment) segment);
		}
	}

	private void onPhotoSegmentOpened(PhotoSegment photoSegment) {
		if (photoTapped) {
			return;
		}
		photoTapped = true;
	}

	/**
	 * Only for English locales, it checks at most the first six segments for a video. The counter
	 * reaches 7 on the seventh pass and breaks.
	 */
	private boolean hasVideoInFirstSegments() {
		if (!IMPUtil.isEnglishLocale()) {
			return false;
		}

		int i = 1;
		for (Segment segment : segments){
			if (i++ > 6) {
				break;
			}
			if (segment.isVideoSegment()) {
				return true;
			}
		}
		return false;
	}

	//==============================
	// Menu actions
	//==============================
	private void editVideoSegmentAfterDownload(final VideoSegment segment) {
		final MediaItem item = segment.getMediaItem();
		if (item == null) {
			return;
		}

		// if no need to download, do the edit directly
		if (item.isOnLocalDevice()) {
			editVideoSegment(segment);
			return;
		}

		// download the item first
		final MediaItemDownloadViewController downloadVC = new MediaItemDownloadViewController();
		downloadVC.setSingleItem(item);
		downloadVC.setDevice(DeviceManager.getInstance().findDeviceByFlags(1));
		downloadVC.setMessageResId(StringIds.download_message);
		downloadVC.showModal(new ViewController.PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int modalResult) {
				if (modalResult == 1) {
					// replace the segment media with the downloaded item
					MediaItem newItem = ((MediaItemDownloadViewController) viewController).getCompletedItems().get(0);
					// The downloaded item is recorded by ID, and it replaces the media on every
					// matching segment before trimming.
					downloadedItems.put(newItem.getGlobalPersistentID(), newItem);
					updateSegmentMedia(newItem);
					editVideoSegment(segment);
				}
			}
		});
	}

	/**
	 * Copies the trim start, source duration and duration back onto the original segment, then
	 * marks it user-created and refreshes everything. editCount counts each time the trimmer is
	 * shown, whatever its result.
	 */
	private void editVideoSegment(final VideoSegment segment) {
		VideoTrimViewController vc = new VideoTrimViewController();
		vc.setSegment(segment);
		vc.showModal(new PresentationCompletionHandler() {
			@Override
			public void viewControllerDidFinishPresentation(ViewController vc, int modalResult) {
				// set the values to the original segment
				if (modalResult == 1) {
					VideoSegment trimmedSegment =((VideoTrimViewController) vc).getSegment();
					segment.setSourceStartTime(trimmedSegment.getSourceStartTime());
					segment.setSourceDuration(trimmedSegment.getSourceDuration());
					segment.setDuration(trimmedSegment.getDuration());
					segment.setUserCreated(true);
					rebuildSelectionState();
					updateLabels();
					reloadData();
				}
			}
		});
		++editCount;
	}

	/**
	 * Removes the first selection with an equal segment, if there is one. The derived lists,
	 * labels, media flag and grid are refreshed in every case.
	 */
	private void removeSegment(Segment segment) {
		int index = 0;
		while (index < selections.size()) {
			if (selections.get(index).getSegment().equals(segment)) {
				break;
			}
			++index;
		}

		if (index < selections.size()) {
			selections.remove(index);
		}

		rebuildSelectionState();
		updateLabels();
		updateHasMediaSelected();
		reloadData();

		if (segment.isImageSegment()) {
			broadcastEvent.incrementRemovedPhotosCount();
		} else {
			broadcastEvent.incrementRemovedVideosCount();
		}
	}

	//==============================
	// ViewController
	//==============================

	public void startEditing(RealTimesGroup group, int startSourceViewTag,
			final PresentationCompletionHandler completionHandler) {
		if (isShownModally()) {
			return;
		}

		// create local structures from theme
		this.group = group;
		theme = group.getTheme();
		segments = new LinkedList<>();

		// remember original selections state so that we can use it for comparison
		originalSelections = theme.getSceneSelections();
		selections = new ArrayList<>();
		for (SceneSelection selection : originalSelections){
			selections.add(new SceneSelection(selection));
		}

		// build segment list and selection state
		rebuildSelectionState();

		showModal(completionHandler);
	}

	/**
	 * Detaches the data source while the column count changes, then reattaches it, restores the
	 * saved scroll position and reloads the rows.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// save scroll position if needed
		TableView.ScrollPosition scrollPosition = null;
		if (tableView != null) {
			scrollPosition = tableView.getScrollPosition();
			tableView.setDataSource(null);
		}

		// update column count for the new screen configuration
		computeListViewLayoutParametersFromScreenConfiguration(newConfig);

		// update data
		if (tableView != null) {
			tableView.setDataSource(this);
			tableView.setScrollPosition(scrollPosition);

			reloadData();
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate view
		View view = inflater.inflate(LayoutIds.content_filter_view, container, false);
		Resources resources = getResources();

		// compute column count
		computeListViewLayoutParametersFromScreenConfiguration(resources.getConfiguration());

		// cache border values
		Context context = getContext();
		borderColor = ResourcesCompat.getColor(context.getResources(), ColorIds.drag_border_color, context.getTheme());
		borderWidth = resources.getDimensionPixelSize(DimenIds.drag_border_width);

		// scene grid view
		tableView = view.findViewById(ViewIds.table_view);
		tableView.setDataSource(this);
		tableView.setDragAndDropDelegate(this);
		tableView.setDragAndDropEnabled(true);

		// controls
		countLabel = view.findViewById(ViewIds.count_label);
		durationLabel = view.findViewById(ViewIds.duration_label);
		closeButton = view.findViewById(ViewIds.close_button);
		closeButton.setOnClickListener(this);

		TextView titleLabel = view.findViewById(ViewIds.title_label);
		titleLabel.setText(StringIds.content_filter_title);

		// done button
		doneButton = view.findViewById(ViewIds.done_button);
		doneButton.setText(StringIds.done);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(this);

		updateHasMediaSelected();

		// find duplicate items if flag active
		showsAnalysis = PreferenceStore.getBoolean2("setting_show_analysis_on_tiles", false);
		if (showsAnalysis) {
			findDuplicateItems();
		}

		return view;
	}

	/**
	 * updatingOnVisible is true only during the label update and reload. The tip is posted 200 ms
	 * later on a Handler of the current thread.
	 */
	@Override
	protected void onVisible() {
		super.onVisible();

		// update labels and reload table
		updatingOnVisible = true;
		updateLabels();
		reloadData();

		// show tips after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showTips();
			}
		}, 200);

		updatingOnVisible = false;
	}

	/**
	 * Drops the theme, group and derived lists. The selections list and the counters are kept for
	 * the caller to read.
	 */
	@Override
	protected void willDismiss(int modalResult) {
		if (originalSelections != null) {
			originalSelections = null;
			group = null;
			theme = null;
			selectedSegments.clear();
			segments.clear();
			segments = null;
		}
	}

	/**
	 * Ranks the media items of all image segments, and puts the ranker's fallback items into the
	 * set that bindSceneCell uses to mark duplicates.
	 */
	private void findDuplicateItems() {
		MediaItemRanker ranker = new MediaItemRanker();
		List<MediaItem> items = new ArrayList<>();
		for (Segment s : segments) {
			if (s.isImageSegment()) {
				items.add(s.getMediaItem());
			}
		}

		duplicateItems = new HashSet<>();
		Iterator<MediaItem> iterator = ranker.rank(items).getFallbackItems();
		while (iterator.hasNext()) {
			duplicateItems.add(iterator.next());
		}
	}

	/**
	 * TV gets 5 columns, any landscape screen 4, a phone in portrait 2, and other devices in
	 * portrait 3.
	 */
	private void computeListViewLayoutParametersFromScreenConfiguration(Configuration configuration) {
		boolean isLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
		if (isTv()) {
			columnCount = 5;
		} else if (isLandscape) {
			columnCount = 4;
		} else if (DeviceType.getInstance().isPhone()) {
			columnCount = 2;
		} else {
			columnCount = 3;
		}
	}

	/**
	 * Close dismisses with cancel. Done dismisses with OK only when some selected selection has
	 * media, and shows an alert otherwise.
	 */
	@Override
	public void onClick(View view) {
		if (closeButton == view) {
			dismiss(RESULT_CANCEL);
		} else if (doneButton == view) {
			if (hasMediaSelected) {
				dismiss(RESULT_OK);
			} else {
				showCannotFinishAlert();
			}
		}
	}

	/**
	 * True as soon as one selection has a non-null media item and is selected.
	 */
	private void updateHasMediaSelected() {
		hasMediaSelected = false;
		for (SceneSelection selection : selections) {
			if ((selection.getSegment().getMediaItem() != null) && selection.isSelected()) {
				hasMediaSelected = true;
				break;
			}
		}
	}

	/**
	 * Builds a new photo or video segment from the original. Any other segment type yields null.
	 */
	private Segment copySegment(Segment original) {
		Segment copy = null;
		if (original.isImageSegment()) {
			copy = new PhotoSegment((PhotoSegment) original);
		} else if (original.isVideoSegment()) {
			copy = new VideoSegment((VideoSegment) original);
		}

		return copy;
	}

	public List<SceneSelection> getSelections() {
		return selections;
	}

	public int getSelectedPhotoCount() {
		return selectedPhotoCount;
	}

	public int getSelectedVideoCount() {
		return selectedVideoCount;
	}

	public int getUnselectedPhotoCount() {
		return unselectedPhotoCount;
	}

	public int getUnselectedVideoCount() {
		return unselectedVideoCount;
	}

	public int getEditCount() {
		return editCount;
	}

	/**
	 * Exchanges two entries in the selections list in place.
	 */
	private void swapSelections(int source, int destination) {
		SceneSelection sourceSelection = selections.get(source);
		selections.set(source, selections.get(destination));
		selections.set(destination, sourceSelection);
	}

	public Integer getPendingIndex() {
		return pendingIndex;
	}

	public int getInsertCount() {
		return insertCount;
	}

	public StoryEditorBroadcastEvent getBroadcastEvent() {
		return broadcastEvent;
	}

	/**
	 * Sets each selection's flag from membership of its segment in selectedSegments.
	 */
	private void syncSelectionFlags() {
		for (SceneSelection selection : selections) {
			selection.setSelected(selectedSegments.contains(selection.getSegment()));
		}
	}
}
