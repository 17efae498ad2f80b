/*
 * Shows a modal sticker picker with two linked lists: a vertical grid where each sticker group is
 * a full-width header row followed by its stickers, and a horizontal strip with one tab per group.
 * Both lists stay hidden until the cloud sticker manager reports READY, which reloads the groups
 * and the position offsets; other non-preparing states show a status text instead. Tapping a tab
 * smooth-scrolls the grid to that group's header, while scrolling the grid records the group of
 * its topmost row as selectedGroup. Tapping a sticker stores it for getSelectedSticker and
 * dismisses with RESULT_OK; the close button dismisses with RESULT_CANCEL.
 */
package com.altarel.editor;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import java.util.List;

import app.media4.AppConfigHolder;
import app.media4.StickerCatalog;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.StyleRes;

public final class StickerPickerController extends ViewController implements View.OnClickListener, CloudStickersManager.StateListener
{
    /**
     * When true, group headers keep their rows but show empty text.
     */
    private boolean titlesHidden;
    private RecyclerView stickerRecycler;
    private RecyclerView groupRecycler;
    private StickerListAdapter stickerAdapter;
    private GroupTabAdapter groupAdapter;
    /**
     * Snapshot of the catalog's groups. StickerListAdapter's offsets index into it, so it must be
     * refreshed together with rebuildOffsets.
     */
    private List<StickerGroup> groups;
    /**
     * Grid columns: 5 on phones, 7 otherwise; also the span of each header row.
     */
    private int spanCount;
    /**
     * Group at the top of the grid or last chosen by tab; null when the catalog has no groups.
     */
    private StickerGroup selectedGroup;
    private Sticker selectedSticker;
    /**
     * True while a tab-driven smooth scroll runs, so the scroll listener does not rewrite
     * selectedGroup from rows passing the top.
     */
    private boolean suppressScroll;
    private FadingProgressBar progressBar;
    private TextView statusText;


    /**
     * Titles follow the retouch setting of the global config when one exists; otherwise they stay
     * visible.
     */
    public StickerPickerController() {
        this.titlesHidden = false;
        AppConfig appConfig = AppConfigHolder.getAppConfig();
        if (appConfig != null) {
            setTitlesHidden(appConfig.isRetouchEnabled());
        }
    }

    private void showEmptyState() {
        stickerRecycler.setVisibility(View.GONE);
        groupRecycler.setVisibility(View.GONE);

        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the group list from the catalog and resets the selection to the first group.
     */
    private void selectDefaultGroup() {
        groups = StickerCatalog.getStickerGroups();
        selectedGroup = groups.isEmpty() ? null : groups.get(0);
    }

    /**
     * selectDefaultGroup must run before rebuildOffsets, since the offsets are computed from the
     * fresh group list. The notify calls then redraw both lists against the new data.
     */
    private void reloadData() {
        selectDefaultGroup();

        stickerRecycler.setVisibility(View.VISIBLE);
        groupRecycler.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        stickerAdapter.rebuildOffsets();
        stickerAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }

    public void setTitlesHidden(final boolean value){
        this.titlesHidden = value;
    }

    public Sticker getSelectedSticker(){
        return selectedSticker;
    }


    @Override
    public int getModalTheme() {
        return StyleRes.modalTheme;
    }


    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == ResourceIds.closeButton) {
            dismiss(RESULT_CANCEL);
        }
    }

    @Override
    protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutIds.stickerPicker, container, false);

        contentView.findViewById(ResourceIds.closeButton).setOnClickListener(this);
        TextView titleView = contentView.findViewById(ResourceIds.titleText);
        titleView.setText(ResourceIds2.stickersTitle);

        progressBar = contentView.findViewById(ResourceIds.progressBar);
        statusText = contentView.findViewById(ResourceIds.statusText);

        // Must come before the adapter is created, because its constructor builds offsets from
        // groups.
        selectDefaultGroup();

        stickerAdapter = new StickerListAdapter();

        spanCount = isPhone() ? 5 : 7;
        // Both spacings are 16dp converted to whole pixels for the current screen density.
        int spacingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 16.0, getResources().getDisplayMetrics());
        int spacingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 16.0, getResources().getDisplayMetrics());

        // The span lookup makes each header take a whole row, so every group starts at column 0
        // and the decoration can derive columns from the position within the group.
        RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
        ((GridLayoutManager) stickerLayoutManager).setSpanSizeLookup(new GroupSpanSizeLookup());

        stickerRecycler = contentView.findViewById(ResourceIds.stickerList);
        stickerRecycler.setHasFixedSize(true);
        stickerRecycler.setLayoutManager(stickerLayoutManager);
        stickerRecycler.addItemDecoration(new StickerSpacingDecoration(spacingHorizontal, spacingVertical));
        stickerRecycler.addOnScrollListener(new StickerScrollListener());
        stickerRecycler.setAdapter(stickerAdapter);
        // Both lists start hidden; onStateChanged shows them once the stickers are ready.
        stickerRecycler.setVisibility(View.GONE);

        groupAdapter = new GroupTabAdapter();

        RecyclerView.LayoutManager groupLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        groupRecycler = contentView.findViewById(ResourceIds.groupList);
        groupRecycler.setHasFixedSize(true);
        groupRecycler.setLayoutManager(groupLayoutManager);
        groupRecycler.setAdapter(groupAdapter);
        groupRecycler.setVisibility(View.GONE);

        // Paired with removeListener in onDestroyView.
        CloudStickersManager.addListener(this);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        CloudStickersManager.removeListener(this);

        stickerRecycler = null;
        groupRecycler = null;

        // With progressBar null, onStateChanged returns early for any callback that still arrives.
        progressBar = null;

        groups = null;

        super.onDestroyView();
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    
    //
    // CloudStickersManager.StateListener
    //

    @Override
    public void onStateChanged(CloudStickersManager.State state) {
        if (progressBar == null) {
            return;
        }
        // PREPARING only shows the progress bar. READY hides it and reloads the lists, and every
        // other state hides it and shows the status text.
        if (state == CloudStickersManager.State.PREPARING) {
            progressBar.show();
        }
        else if (state == CloudStickersManager.State.READY) {
            progressBar.hide();
            reloadData();
        }
        else {
            progressBar.hide();
            showEmptyState();
        }
    }


    /**
     * Adds gaps around grid cells: a bottom gap under every header and sticker, and horizontal
     * gaps split between neighbouring cells so that each cell gives up nearly the same width.
     */
    private final class StickerSpacingDecoration extends RecyclerView.ItemDecoration
    {
        private int spacingHorizontal;
        private int spacingVertical;


        public StickerSpacingDecoration(final int spacingHorizontal, final int spacingVertical) {
            this.spacingHorizontal = spacingHorizontal;
            this.spacingVertical = spacingVertical;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);

            if (stickerAdapter.isHeaderPosition(itemPosition)) {
                outRect.bottom = spacingVertical;
                return;
            }

            // item position is absolute (over the groups), but for calculations we need relative position
            StickerGroup group = groups.get(stickerAdapter.findGroupIndex(itemPosition));
            int groupStartPos = stickerAdapter.getGroupStart(group);
            // Subtracting 1 skips the group's header row. For example, groups of 3 and 2 stickers
            // put headers at 0 and 4, so position 6 is relative position 1 in the second group.
            int relativePos = itemPosition - groupStartPos - 1;

            // distribute horizontal spacing from the point of view of the item
            // first, calculate column and row
            int column = relativePos % spanCount;
            int row = relativePos / spanCount;
            int rows = (int)Math.ceil(1.0f * group.getStickers().size() / spanCount);

            // left is s*c/n and right is s - s*(c+1)/n, so a cell's right plus the next cell's
            // left always equals s. With s = 48 and n = 5, column 0 gets 0 and 39, column 1 gets 9
            // and 29, and column 4 gets 38 and 0, so every gap is 48 pixels.
            if (column > 0){
                // all left, exept first one.
                outRect.left = (spacingHorizontal * column) / spanCount;
            } else {
                outRect.left = 0;
            }

            if (column < (spanCount - 1)){
                // all right, except last one.
                outRect.right = spacingHorizontal - (spacingHorizontal * (column + 1)) / spanCount;
            } else {
                outRect.right = 0;
            }

            outRect.bottom = spacingVertical;
        }
    }


    /**
     * Header rows span all columns, and sticker cells span one.
     */
    final class GroupSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        @Override
        public int getSpanSize(int position) {
            return stickerAdapter.isHeaderPosition(position) ? spanCount : 1;
        }
    }


    /**
     * Scrolls the grid to a group header, raising suppressScroll while moving and clearing it when
     * the scroll stops.
     */
    private class GroupSmoothScroller extends androidx.recyclerview.widget.LinearSmoothScroller
    {
        public GroupSmoothScroller(@NonNull Context context) {
            super(context);
        }

        // snap the target group to the start
        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected void onStart() {
            suppressScroll = true;
        }

        @Override
        protected void onStop() {
            super.onStop();
            suppressScroll = false;
        }
    }

    /**
     * Flattens all groups into one list: a header position followed by one position per sticker.
     * groupStarts and groupEnds hold each group's first and last position.
     */
    private final class StickerListAdapter extends RecyclerView.Adapter
    {
        private int itemCount;
        private int[] groupStarts;
        private int[] groupEnds;


        public StickerListAdapter() {
            rebuildOffsets();
        }

        /**
         * Linear scan over the ranges; a position outside every group throws AssertionError.
         */
        public int findGroupIndex(int itemPos) {
            for (int i = 0; i < groupStarts.length; ++i){
                int start = groupStarts[i];
                int end = groupEnds[i];
                if ((itemPos >= start) && (itemPos <= end)) {
                    return i;
                }
            }
            throw new AssertionError();
        }

        /**
         * Matches by object identity against groups, and throws AssertionError when the group is
         * not found. Tab groups come from StickerCatalog directly, so they match only while groups
         * holds the same objects.
         */
        public int getGroupStart(@NonNull StickerGroup group) {
            int idx = 0;
            for (StickerGroup nextGroup: groups) {
                if (nextGroup == group) {
                    return groupStarts[idx];
                }
                ++idx;
            }
            throw new AssertionError();
        }

        /**
         * For example, groups of 3 and 2 stickers give starts 0 and 4, ends 3 and 6, and an
         * itemCount of 7. An empty catalog gives empty arrays and no items.
         */
        public void rebuildOffsets() {
            itemCount = 0;
            groupStarts = new int[groups.size()];
            groupEnds = new int[groups.size()];
            int idx = 0;
            for (StickerGroup group: groups){
                groupStarts[idx] = itemCount;
                itemCount += group.getStickers().size() + 1;
                groupEnds[idx] = itemCount - 1;
                ++idx;
            }
        }

        /**
         * A position is a header exactly when it is some group's start.
         */
        public boolean isHeaderPosition(final int itemPos) {
            for (int startPos: groupStarts) {
                if (startPos == itemPos) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        /**
         * Layout resource ids serve as view types, so onCreateViewHolder can inflate the view type
         * directly.
         */
        @Override
        public int getItemViewType(final int position) {
            return isHeaderPosition(position) ? LayoutIds.stickerGroupHeader : LayoutIds.stickerItem;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof StickerHolder) {
                StickerHolder stickerHolder = (StickerHolder) holder;

                int groupIndex = findGroupIndex(position);
                int groupStart = groupStarts[groupIndex];
                StickerGroup group = groups.get(groupIndex);
                List<Sticker> stickers = group.getStickers();
                // Position minus the group start and its header; with starts 0 and 4, position 5
                // maps to group 1, sticker 0.
                int stickerIndex = position - groupStart - 1;
                Sticker sticker = stickers.get(stickerIndex);

                // A file path takes priority over the bundled resource id. If loading throws, the
                // image the view already shows stays.
                try {
                    String resourcePath = sticker.getResourcePath();
                    if (resourcePath == null) {
                        stickerHolder.thumbnail.setImageResource(sticker.getResourceId());
                    } else {
                        stickerHolder.thumbnail.setImageDrawable(Drawable.createFromPath(resourcePath));
                    }
                } catch (Exception e){
                    // leave old image
                }

                // The holder keeps its sticker and group for the click handler and the scroll
                // listener.
                stickerHolder.sticker = sticker;
                stickerHolder.group = group;
            } else if (holder instanceof TitleHolder) {
                TitleHolder titleHolder = (TitleHolder) holder;
                StickerGroup group = groups.get(findGroupIndex(position));
                if (!titlesHidden) {
                    String title = group.getTitle();
                    // A non-empty title string wins over the title resource id.
                    if (IMPUtil.isNotEmpty(title)) {
                        titleHolder.titleView.setText(title);
                    } else {
                        titleHolder.titleView.setText(group.getTitleId());
                    }
                } else {
                    // Hidden titles are blanked rather than removed, so headers still take a full
                    // row.
                    titleHolder.titleView.setText("");
                }
                titleHolder.group = group;
            } else {
                throw new AssertionError();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            RecyclerView.ViewHolder holder;

            if (viewType == LayoutIds.stickerItem) {
                ImageView thumbnail = view.findViewById(ResourceIds.image);

                // The listener finds its holder through the tag set on clickTarget below, so it
                // always acts on the sticker last bound to this cell.
                View clickTarget = view.findViewById(ResourceIds.clickTarget);
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StickerHolder holder = (StickerHolder) v.getTag();

                        // Stored before dismissing, so the caller can read it through
                        // getSelectedSticker.
                        selectedSticker = holder.sticker;
                        dismiss(RESULT_OK);
                    }
                });

                holder = new StickerHolder(view, thumbnail);

                // The tag on the root view is how StickerScrollListener maps the top child back to
                // its group.
                view.setTag(holder);
                clickTarget.setTag(holder);
            } else if (viewType == LayoutIds.stickerGroupHeader) {
                TextView titleView = view.findViewById(ResourceIds.titleText);

                holder = new TitleHolder(view, titleView);

                view.setTag(holder);
            } else {
                throw new AssertionError();
            }

            return holder;
        }
    }


    /**
     * One tab per group, read straight from StickerCatalog on each call rather than from groups.
     */
    private final class GroupTabAdapter extends RecyclerView.Adapter
    {
        public GroupTabAdapter() {
        }

        /**
         * Records group as selected, and scrolls the grid only when smoothly is true. Calls from
         * the scroll listener pass false, so they update selectedGroup without moving the grid.
         */
        public void scrollToGroup(@NonNull StickerGroup group, boolean smoothly) {
            int count = groupRecycler.getChildCount();
            for (int i = 0; i < count; ++i) {
                View view = groupRecycler.getChildAt(i);
                if (view.getTag() instanceof GroupTabHolder) {
                    GroupTabHolder holder = (GroupTabHolder) view.getTag();
                }

            }

            selectedGroup = group;

            // scroll stickers to relevant group
            if (smoothly) {
                // The target is the group's header position, which the scroller snaps to the top.
                int position = stickerAdapter.getGroupStart(group);
                GroupSmoothScroller scroller = new GroupSmoothScroller(getContext());
                scroller.setTargetPosition(position);
                stickerRecycler.getLayoutManager().startSmoothScroll(scroller);
            }
        }

        @Override
        public int getItemCount() {
            return StickerCatalog.getStickerGroups().size();
        }

        @Override
        public int getItemViewType(final int position) {
            return LayoutIds.stickerGroupTab;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            GroupTabHolder viewHolder = (GroupTabHolder) holder;
            StickerGroup group = StickerCatalog.getStickerGroups().get(position);
            String iconPath = group.getIconPath();
            // As with stickers, a file path wins over the icon resource id.
            if (iconPath == null) {
                viewHolder.icon.setImageResource(group.getIconId());
            } else {
                viewHolder.icon.setImageDrawable(Drawable.createFromPath(iconPath));
            }
            viewHolder.group = group;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            ImageView icon = view.findViewById(ResourceIds.image);
            View selectButton = view.findViewById(ResourceIds.selectButton);

            View clickTarget = view.findViewById(ResourceIds.clickTarget);
            clickTarget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupTabHolder viewHolder = (GroupTabHolder) v.getTag();

                    // Tab taps always scroll smoothly, which raises suppressScroll until the
                    // scroller stops.
                    scrollToGroup(viewHolder.group, true);
                }
            });

            RecyclerView.ViewHolder viewHolder = new GroupTabHolder(view, icon, selectButton);

            view.setTag(viewHolder);
            clickTarget.setTag(viewHolder);

            return viewHolder;
        }
    }


    private final class StickerScrollListener extends RecyclerView.OnScrollListener
    {
        // selects the group of the topmost visible sticker list item
        private void updateGroupFromTop() {
            // The tags come from onCreateViewHolder, so every grid child carries a StickerHolder
            // or a TitleHolder.
            View view = stickerRecycler.getChildAt(0);
            if (view != null) {
                RecyclerView.ViewHolder tag = (RecyclerView.ViewHolder) view.getTag();
                StickerGroup group;
                if (tag instanceof StickerHolder) {
                    StickerHolder holder = (StickerHolder) tag;
                    group = holder.group;
                } else if (tag instanceof TitleHolder) {
                    TitleHolder holder = (TitleHolder) tag;
                    group = holder.group;
                } else {
                    throw new AssertionError();
                }

                groupAdapter.scrollToGroup(group, false);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            // Ignored during a tab-driven smooth scroll, because scrollToGroup has already set
            // selectedGroup.
            if (suppressScroll){
                return;
            }

            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                updateGroupFromTop();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs on every scroll step, so the selected group tracks the top row as it changes.
            if (suppressScroll){
                return;
            }

            updateGroupFromTop();
        }
    }


    /**
     * group is set on each bind, so the scroll listener can tell which group the top row belongs
     * to.
     */
    private final class StickerHolder extends RecyclerView.ViewHolder
    {
        public ImageView thumbnail;
        public Sticker sticker;
        public StickerGroup group;


        public StickerHolder(View view, ImageView thumbnail) {
            super(view);

            this.thumbnail = thumbnail;
        }
    }

    private final class TitleHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public StickerGroup group;


        public TitleHolder(View view, TextView titleView) {
            super(view);

            this.titleView = titleView;
        }
    }


    private final class GroupTabHolder extends RecyclerView.ViewHolder
    {
        public ImageView icon;
        /**
         * Set on bind; the tab click passes it to scrollToGroup as the scroll target.
         */
        public StickerGroup group;
        public View selectButton;


        public GroupTabHolder(View view, ImageView icon, View selectButton) {
            super(view);

            this.icon = icon;
            this.selectButton = selectButton;
        }
    }
}
