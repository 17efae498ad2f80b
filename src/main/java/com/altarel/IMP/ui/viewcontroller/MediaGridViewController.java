/*
 * Abstract controller that shows media query results from the base content controller as table
 * rows of tile cells, which may be grouped into sections with headers. The table asks it for
 * section counts, row counts and views, and each answer comes from getCurrentQueryResults. Each
 * row maps to the entities starting at the row number times the column count. A section longer
 * than the collapsed size shows only that many tiles, and the last of them becomes a tap target
 * that expands the section. Taps on plain tiles and select-all or deselect-all header gestures
 * change selection through inherited selection methods, then call reloadData to redraw tiles and
 * header states.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.view.MediaSectionHeaderView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.view.mediatiles.MediaTile;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;

import java.util.Date;
import java.util.List;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import resources.StringIds;
import app.resources.StyleRes;

import app.media4.RowLayout;
import app.media4.SortOption;
import app.media4.TableSectionBuilder;

/**
 * Base class for view controllers that show media items in a grid view.
 *
 */
public abstract class MediaGridViewController extends MediaContentViewController implements
        MediaSectionHeaderView.SectionHeaderDelegate, MediaTile.OnClickHandler {
    private static final int VIEW_TYPE_SECTION_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 0;

    /**
     * Release date that onQueryDidEnd scrolls to after a query whose op code is 1; while it is
     * null no scroll happens.
     */
    private Date mScrollToDate;

    /**
     * Sets the date to scroll to when a query completes. The date is never reset.
     */
    public void setScrollToDate(Date date) {
        mScrollToDate = date;
    }

    @Override
    public int getModalTheme() {
        return StyleRes.media_grid_modal_theme;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        MediaSectionHeaderView sectionHeaderView;
        if (convertView == null) {
            sectionHeaderView = newSectionHeaderView(getActivity(), parent, section);
        } else {
            sectionHeaderView = (MediaSectionHeaderView) convertView;
        }

        // Binding sets the title, subtitle and section tag, and it must run before the
        // multi-select update. That update reads the section index back from the tag, so a
        // recycled header would otherwise be counted against its old section.
        bindSectionHeaderView(sectionHeaderView, section);
        onUpdateSectionHeaderMultiSelectState(sectionHeaderView);

        return sectionHeaderView;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_SECTION_HEADER;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getNumberOfSections() {
        MediaContentQueryResult result = getCurrentQueryResults();

        return result.getSectionCount();
    }

    @Override
    public int getNumberOfRowsForSection(int section) {
        MediaContentQueryResult result = getCurrentQueryResults();
        int numberOfItems;

        // A sectioned result counts the section's entities, capped at the collapsed size unless
        // the section is expanded. An unsectioned result uses the whole total count.
        if (result.hasSections()) {
            Section sectionInfo = result.getSection(section);
            numberOfItems = sectionInfo.getCount();

            if (numberOfItems > getCollapsedSectionSize() && !isSectionExpanded(sectionInfo)) {
                numberOfItems = getCollapsedSectionSize();
            }
        } else {
            numberOfItems = result.getTotalCount();
        }

        int numberOfRows = 0;

        // With no items the section has no rows, and the column count is not read.
        if (numberOfItems > 0) {
            int columns = getNumberOfDisplayedColumns();

            // round up so that a partially filled row is counted too
            int full = numberOfItems / columns;
            // For example, 7 items in 3 columns give full = 2 and remaining = 1, so 3 rows; 6
            // items give exactly 2 rows.
            int remaining = numberOfItems - full * columns;
            numberOfRows += full;

            if (remaining > 0) {
                numberOfRows++;
            }
        }

        return numberOfRows;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public View getRowView(int section, int row, View convertView, ViewGroup parent) {
        MediaContentQueryResult result = getCurrentQueryResults();
        int columns = getNumberOfDisplayedColumns();
        boolean isSectioned = result.hasSections();
        Section sectionInfo = result.getSection(section);
        List<MediaEntity> sectionEntities = result.getEntitiesInSection(section);
        int entityCount = sectionEntities.size();
        int collapsedSectionSize = getCollapsedSectionSize();
        int currentSectionCount;
        boolean isExpandable;

        // This visible count must match getNumberOfRowsForSection. A collapsed section longer than
        // the collapsed size shows only collapsedSectionSize tiles and is marked expandable, so
        // its last tile becomes the expand control.
        if (isSectioned && sectionInfo != null) {
            if (entityCount > collapsedSectionSize && !isSectionExpanded(sectionInfo)) {
                currentSectionCount = collapsedSectionSize;
                isExpandable = true;
            } else {
                currentSectionCount = entityCount;
                isExpandable = false;
            }
        } else {
            currentSectionCount = entityCount;
            isExpandable = false;
        }

        ViewGroup rowView;

        // A new row gets exactly one tile child per column. A recycled row is reused as it is, and
        // its children are read back by position as tiles.
        if (convertView == null) {
            Context context = getActivity();

            rowView = newRowView(context);

            for (int i = 0; i < columns; i++) {
                GenericMediaTileView cellView = newCellView(context);

                rowView.addView(cellView);
            }
        } else {
            rowView = (ViewGroup) convertView;
        }

        // Entities for this row start at row times columns; with 4 columns, row 2 covers section
        // indices 8 to 11.
        int index = row * columns;

        for (int i = 0; i < columns; i++) {
            GenericMediaTileView cellView = (GenericMediaTileView) rowView.getChildAt(i);

            // reset the recycled cell before binding it again
            cellView.onRecycle();

            // Slots past the visible count are made INVISIBLE rather than GONE, so a partly filled
            // last row keeps its tiles in their columns.
            if (index < currentSectionCount) {
                MediaEntity entity = sectionEntities.get(index);

                // In an expandable section, the slot at collapsedSectionSize minus 1 shows the
                // expand tile instead of a plain entity. The cast requires the entity there to be
                // a MediaItem.
                if (isExpandable && index == collapsedSectionSize - 1) {
                    MediaItem item = (MediaItem) entity;

                    bindCellViewToExpandableSection(cellView, sectionInfo, item);
                } else {
                    bindCellViewToMediaEntity(cellView, entity);
                }

                cellView.setVisibility(View.VISIBLE);
            } else {
                cellView.setVisibility(View.INVISIBLE);
            }

            // Content is refreshed for every slot, visible or not, once its binding or visibility
            // has been set.
            cellView.updateContent();

            index++;
        }

        // After the loop, index points at the first entity of the next row, so padding is added
        // only when another row follows. With 10 items in 4 columns, row 1 ends at 8 and gets
        // padding, while row 2 ends at 12 and gets none.
        int paddingBottom = 0;

        if (isSectioned) {
            if (index < currentSectionCount) {
                paddingBottom = getResources().getDimensionPixelSize(DimenIds.row_bottom_padding);
            }
        } else {
            if (index < currentSectionCount) {
                paddingBottom = getResources().getDimensionPixelSize(DimenIds.row_bottom_padding);
            }
        }

        rowView.setPadding(0, 0, 0, paddingBottom);

        return rowView;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
        MediaContentQueryResult result = getCurrentQueryResults();

        // The section argument is ignored: every section has a header when the result is sectioned
        // and non-empty, and no section has one otherwise.
        return result.hasSections() && !result.isEmpty();
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        MediaContentQueryDescriptor queryDescriptor = getCurrentQueryResultsDescriptor();

        return TableSectionBuilder.buildSections(queryResult, queryDescriptor, 60, 2);
    }

    @Override
    public void prepareViewForReuse(View view) {
        // Cancels any image load started for this view before the table hands it out for another
        // position.
        cancelImageLoading(view);
    }

    @Override
    public void onClick(View v, int index) {
        GenericMediaTileView cellView = (GenericMediaTileView) v;
        MediaEntity entity = cellView.getMediaEntity();
        MediaContentQueryResult queryResult = getCurrentQueryResults();

        // A tile carries a section only after bindCellViewToExpandableSection, so a tap on the
        // expand tile expands its section instead of toggling selection. bindCellViewToMediaEntity
        // clears the section to null on plain tiles.
        if (queryResult.hasSections() && cellView.getSection() != null) {
            Section sectionInfo = cellView.getSection();

            setSectionExpanded(sectionInfo, true);
        } else {
            // Toggles the tapped entity's selection, then reloads so tiles and header states show
            // the change.
            if (isMediaEntitySelected(entity)) {
                deselectMediaEntity(entity);
            } else {
                selectMediaEntity(entity);
            }

            reloadData();
        }
    }

    @Override
    public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView view) {
    }

    @Override
    public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView view) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        // The header's tag holds its section index; it is set when the header is created and again
        // on each bind.
        int section = (Integer) view.getTag();
        int entityCount = queryResult.getSection(section).getCount();

        // The begin and end calls bracket the loop so the per-entity changes form one batch. The
        // loop covers the section's full count, including entities hidden while it is collapsed,
        // and skips entities that are not selectable.
        beginBatchSelection();

        for (int i = 0; i < entityCount; i++) {
            MediaEntity entity = queryResult.getEntity(section, i);

            if (isMediaEntitySelectable(entity)) {
                selectMediaEntity(entity);
            }
        }

        endBatchSelection();
        reloadData();
    }

    @Override
    public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView view) {
        MediaContentQueryResult queryResult = getCurrentQueryResults();
        int section = (Integer) view.getTag();
        int entityCount = queryResult.getSection(section).getCount();

        beginBatchSelection();

        for (int i = 0; i < entityCount; i++) {
            MediaEntity entity = queryResult.getEntity(section, i);

            // Deselection is not filtered by selectability, so every entity in the section, hidden
            // ones included, is cleared.
            deselectMediaEntity(entity);
        }

        endBatchSelection();
        reloadData();
    }

    @Override
    public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView view) {
        return true;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Entering selection mode each time the controller becomes visible makes
        // bindCellViewToMediaEntity show selection state on selectable tiles and lets headers show
        // their select state.
        setSelectionMode(true);
    }

    @Override
    protected void onQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error, int op) {
        super.onQueryDidEnd(query, result, error, op);

        // Only op code 1 triggers the scroll, and because the date is kept, each such completion
        // scrolls to it again.
        if (op == 1) {
            if (mScrollToDate != null) {
                scrollToMediaItemWithReleaseDate(mScrollToDate);
            }
        }
    }

    @Override
    protected void onWillQueryWithQueryDescriptor(@NonNull MediaContentQueryDescriptor queryDescriptor) {
        // Replaces the descriptor's properties with those that sectioning needs for its sort
        // order, plus media type, share state and local file origin.
        PropertySet properties = new PropertySet();

        properties.addAll(SectionsGenerator.propertySetForSort(queryDescriptor.getSortOrder()));
        properties.add(MediaItem.mediaType);
        properties.add(MediaEntity.PROPERTY_SHARE_STATE);
        properties.add(MediaItem.localFileOrigin);
        queryDescriptor.setProperties(properties);
    }

    protected String getSelectedItemsInfoText() {
        int itemCount = getSelection().size();
        String text;
        // Zero, one and many items each use their own string; the one and many strings get the
        // count as a format argument.
        if (itemCount == 0) {
            text = getString(StringIds.imp_PVC_Footer_MIV_NoItemsSelected);
        } else if (itemCount == 1) {
            text = getString(StringIds.imp_PVC_Footer_MIV_OneItemSelected, 1);
        } else {
            text = getString(StringIds.imp_PVC_Footer_MIV_MultipleItemsSelected, itemCount);
        }
        return text;
    }

    @Override
    protected boolean shouldEnableContentOverlay() {
        return false;
    }

    @Override
    protected boolean shouldRequeryForMediaLibraryChange(MediaLibraryNotification<MediaObject> mediaLibraryChanges, MediaContentQueryDescriptor queryDescriptor) {
        return false;
    }

    @Override
    protected int getViewResourceID() {
        return LayoutIds.media_grid;
    }

    @Override
    protected MediaContentQuery createContentQuery() {
        return new MediaContentQuery();
    }

    @Override
    protected MediaContentQueryDescriptor getDefaultQueryDescriptorForKey(Object key) {
        MediaContentQueryDescriptor queryDescriptor = new MediaContentQueryDescriptor();

        // The type filter comes from getMediaTypesToQuery, which subclasses may override to change
        // the media types queried.
        queryDescriptor.setTypeFilter(getMediaTypesToQuery());
        queryDescriptor.setLimit(0);
        // This field mask is later read back from the descriptor and given to every plain tile as
        // its device type mask in bindCellViewToMediaEntity.
        queryDescriptor.setFieldMask(33803);
        queryDescriptor.setSortOrder(new SortOption(0, false));
        queryDescriptor.setIncludeSubgroups(true);
        queryDescriptor.setShuffle(true);

        return queryDescriptor;
    }

    @Override
    protected Object getDefaultQueryDescriptorKey() {
        // Every instance uses key 0, and getDefaultQueryDescriptorForKey ignores its key argument.
        return 0;
    }

    protected int getMediaTypesToQuery() {
        return 130816;
    }

    protected ViewGroup newRowView(Context context) {
        RowLayout row = new RowLayout(context);

        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Column spacing comes from a dimension resource, and cells get an aspect ratio of 1.0.
        row.setColumnSpacing(getResources().getDimensionPixelSize(DimenIds.column_spacing));
        row.setCellAspectRatio(1.0f);

        return row;
    }

    protected GenericMediaTileView newCellView(Context context) {
        GenericMediaTileView cellView = new GenericMediaTileView(context);

        cellView.setClickable(true);
        // Registering this controller as the handler routes tile taps to onClick; grid tiles hide
        // their date.
        cellView.setOnClickHandler(this);
        cellView.setShowsDate(false);

        return cellView;
    }

    protected MediaSectionHeaderView newSectionHeaderView(Context context, ViewGroup parent, int section) {
        LayoutInflater inflater = LayoutInflater.from(context);
        MediaSectionHeaderView view = (MediaSectionHeaderView) inflater.inflate(LayoutIds.media_section_header, parent, false);

        // The tag stores the section index that the header gesture callbacks and
        // onUpdateSectionHeaderMultiSelectState read back, and the delegate receives those
        // gestures.
        view.setTag(section);
        view.setDelegate(this);

        return view;
    }

    protected void bindSectionHeaderView(MediaSectionHeaderView sectionHeaderView, int section) {
        Section sectionInfo = getCurrentQueryResults().getSection(section);

        sectionHeaderView.setTitle(sectionInfo.getHeaderTitle());
        sectionHeaderView.setSubtitle(sectionInfo.getSubtitle());
        sectionHeaderView.setTag(section);
    }

    protected void bindCellViewToMediaEntity(GenericMediaTileView cellView, MediaEntity entity) {
        MediaContentQueryDescriptor queryDescriptor = getCurrentQueryResultsDescriptor();
        boolean isMultiSelectMode = isSelectionMode();
        boolean isSelectable = isMediaEntitySelectable(entity);

        cellView.setDevice(queryDescriptor.getDevice());
        cellView.setDeviceTypeMask(queryDescriptor.getFieldMask());
        cellView.setMediaEntity(entity);
        // Clearing the section matters for recycled tiles: a tile that was an expand tile would
        // otherwise keep turning taps into section expansion.
        cellView.setSection(null);

        // In multi-select mode a tile that cannot be selected is disabled, and every other tile is
        // enabled and touchable. Only selectable tiles in multi-select mode show a selected state.
        if (isMultiSelectMode && !isSelectable) {
            cellView.setEnabled(false);
        } else {
            cellView.setEnabled(true);
            cellView.setTouchable(true);
        }

        if (isMultiSelectMode && isSelectable) {
            cellView.setSelectable(true);
            cellView.setSelected(isMediaEntitySelected(entity));
        } else {
            cellView.setSelectable(false);
        }
    }

    protected void bindCellViewToExpandableSection(GenericMediaTileView cellView, Section sectionInfo, MediaItem recentItem) {
        // The expand tile takes the place of one listed item, so its more count is the hidden
        // entries plus one. With 20 entries and a collapsed size of 8, 12 are hidden and the tile
        // gets 13.
        int hiddenEntryCount = sectionInfo.getCount() - getCollapsedSectionSize();

        cellView.setMediaEntity(recentItem);
        cellView.setSection(sectionInfo);
        cellView.setEnabled(true);
        cellView.setTouchable(true);
        cellView.setExpandToMoreCount(hiddenEntryCount + 1);
    }

    /**
     * Update the multi-select state for a given header view. Also
     * update the multi-select reveal state.
     *
     * The section index is read from the view's tag property.
     *
     * @param headerView The header view to update.
     */
    protected void onUpdateSectionHeaderMultiSelectState(MediaSectionHeaderView headerView) {
        // Outside selection mode the header only turns multi-select off. Inside it, the header's
        // state is computed from every entity in its section.
        if (isSelectionMode()) {
            MediaContentQueryResult result = getCurrentQueryResults();
            int section = (Integer)headerView.getTag();

            Section sectionInfo = result.getSection(section);
            int section2Count = sectionInfo.getCount();
            int selectedCount = 0;

            for (int j = 0; j < section2Count; j++) {
                MediaEntity entity = result.getEntity(section, j);

                if (isMediaEntitySelected(entity)) {
                    selectedCount++;
                }
            }

            // 0: none selected, 1: some selected, 2: all selected
            int selectedState = 0;

            // For example, 5 of 5 selected gives 2, 3 of 5 gives 1 and none gives 0; an empty
            // section stays at 0.
            if (selectedCount != 0) {
                if (selectedCount == section2Count) {
                    selectedState = 2;
                } else {
                    selectedState = 1;
                }
            }

            headerView.setSelectedState(selectedState);
            headerView.setMultiSelectModeActive(true);
        } else {
            headerView.setMultiSelectModeActive(false);
        }
    }
}
