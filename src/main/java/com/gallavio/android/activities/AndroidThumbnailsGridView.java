/*
 * Base fragment that shows a source's media items as thumbnails in a RecyclerView laid out as a
 * list, a fixed grid or a staggered mosaic, as picked by the layout type of the source plugin.
 * onCreate gets the shared controller, works out instance retention and subscribes to the
 * thumbnails controller's column-info stream. onCreateView inflates the layout, picks a layout
 * manager and installs the subclass adapter, then reloads the controller and attaches the fast
 * scroller and drag-to-select. The column count lives in gridLayoutInfo: it is computed lazily
 * from the measured width, and it is reapplied after the first layout, a rotation, a pinch zoom or
 * a newly emitted value. Subclasses supply the adapter, the controller, the plugin id and the back
 * handling.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.UiUtils;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.android.source.media.gallery.GalleryFastScroller;
import com.gallavio.android.source.media.gallery.GalleryTitleSectionIndicator;
import com.gallavio.android.source.media.gallery.GridSpacingItemDecoration;
import com.gallavio.android.source.media.gallery.TimelineFastScroller;
import com.gallavio.android.source.media.gallery.UniformSpacingItemDecoration;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.ui.GridLayoutInfo;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;

import app.localization.MessageResolver;

import app.gallery.CompositeAdapter;
import app.gallery.ItemSectionProvider;
import app.gallery.MosaicMetadataAdapter;
import app.gallery.ThumbnailCursorAdapter;

import app.cast.CastProvider;
import app.cast.ChromecastMenuHelper;

import grid.GridLayoutHelper;

import app.plugins.SyncSource;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Generic thumbnail GridView
 *
 */
public abstract class AndroidThumbnailsGridView extends BasicFragment implements ThumbnailsGridView {

    private static final String TAG = "AndroidThumbnailsGridView";

    /**
     * Bundle key under which the controller's extras map is saved in onSaveInstanceState and read
     * back in onActivityCreated.
     */
    public static final String CONTROLLER_STATE = "controller_state";
    /**
     * Argument flag; when present and true, onCreate turns off instance retention.
     */
    public static final String EXTRA_NOT_RETAIN_INSTANCE = "EXTRA_NOT_RETAIN_INSTANCE";
    /**
     * Nominal thumbnail width used to estimate how many columns fit: measured width in dip divided
     * by this value, truncated.
     */
    public static final int RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP = 160;
    /**
     * Column defaults per layout manager, read by detectCurrentGridInfo; they act as the lower
     * bound on columns in getGridLayoutInfo. List and mosaic share the same default.
     */
    public static final GridLayoutInfo GRID_VIEW_GRID_INFO_DEFAULT = GridLayoutInfo.MEDIUM;
    public static final GridLayoutInfo MOSAIC_VIEW_GRID_INFO_DEFAULT = GridLayoutInfo.LARGE;
    public static final GridLayoutInfo LIST_VIEW_GRID_INFO_DEFAULT = MOSAIC_VIEW_GRID_INFO_DEFAULT;

    /** The gridview**/
    protected RecyclerView recyclerView;
    protected TextView timeFrameBucketTitle;
    protected RelativeLayout emptyView;
    /**
     * Marker objects stored as the empty view's tag. They are compared by reference to tell which
     * empty content is currently inflated.
     */
    protected final Object defaultEmptyTag = new Object();
    protected final Object searchEmptyTag = new Object();
    protected final Object placeholderLock = new Object();
    protected TextView hintTextView;

    protected MenuItem multiSelectMenuItem;
    protected MenuItem layoutMenuItem;
    protected MenuItem viewOrderMenuItem;
    protected Drawable iconDrawable;

    protected Controller controller;
    protected Customization customization;
    protected MessageResolver messageResolver;
    protected ThumbnailsGridViewController thumbnailsController;
    private Cast castHelper;

    /**
     * True if the view is single item selection view
     */
    private boolean singleItemSelected = false;
    /**
     * True if the view must show the multi select menu items by default
     */
    private boolean multiSelectMenuVisible = true;
    /**
     * True if the view must show the cast menu item
     */
    private boolean castMenuVisible = true;
    /**
     * The subscription to the observable emitting the state of the columns size
     */
    private Disposable controllerSubscription;

    /**
     * Current column layout, shared by the pinch zoom, the subscription and applyColumnCount; null
     * means it must be recomputed from the width on next access.
     */
    private GridLayoutInfo gridLayoutInfo;

    private final DragToSelectHelper dragToSelectHelper = new DragToSelectHelper();

    /**
     * Turns a finished pinch into a column change and an animated refresh; spreading the fingers
     * (factor above 1) means fewer, larger columns.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Invalid gesture.
            if (detector.getScaleFactor() == 0) {
                return;
            }

            // A factor of exactly 1 changes no columns, but it still falls through to the animated
            // refresh below.
            if (detector.getScaleFactor() > 1) {
                AndroidThumbnailsGridView.this.zoomIn();
            } else if (detector.getScaleFactor() < 1) {
                AndroidThumbnailsGridView.this.zoomOut();
            }

            animateGridRefresh();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = Controller.getInstance();
        customization = controller.getCustomization();
        messageResolver = controller.getStorage();

        // Menu creation is enabled here, and the cast helper is built, before any view exists, so
        // onCreateOptionsMenu can use castHelper.
        setHasOptionsMenu(true);
        castHelper = CastProvider.getInstance().createCast(getActivity());
        final Bundle extras = getArguments();
        // Retention is kept unless the flag is present and true. Null arguments make the first
        // term true (retain); a missing key gives true as well; key=true gives false||false (not
        // retained); key=false makes the second term true (retain).
        setRetainInstance(!(extras != null && extras.containsKey(EXTRA_NOT_RETAIN_INSTANCE)) || !extras.getBoolean(EXTRA_NOT_RETAIN_INSTANCE, false));
        // Column info emitted by the thumbnails controller is delivered on the main thread to
        // setColumnsInfo. Errors are only logged, and the subscription is disposed in onDestroy.
        controllerSubscription = getController()
                .getSelectionObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setColumnsInfo, RxUtils.logError);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(getLayoutResId(), container, false);
        // Step 1: setup the thumbnails gridview
        recyclerView = (RecyclerView) view.findViewById(R.id.fullsource_gridview);
        timeFrameBucketTitle = (TextView) view.findViewById(R.id.timeframebucket_lbltitle);
        emptyView = view.findViewById(R.id.fullsource_emptyview);
        hintTextView = view.findViewById(R.id.fullsource_hint_textview);
        // The time-bucket title starts hidden; only the section indicator from setupFastScroller
        // may reveal it.
        timeFrameBucketTitle.setVisibility(View.GONE);
        // The selection mode is pushed before the adapter is built, so it already holds when the
        // first items bind.
        getController().setSelectionMode(singleItemSelected);
        // Column count depends on the measured width, which is only known after layout. The
        // listener removes itself first so the computation runs once per view creation.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                applyColumnCount(false);
            }
        });

        // The layout manager must be in place before applyColumnCount runs, because that method
        // sets span counts according to the manager's type.
        switch (getLayoutType()) {
            case List:
                configureListLayout();
                break;
            case Grid:
                configureGridLayout();
                break;
            case Mosaic:
                configureMosaicLayout();
                break;
        }

        // Every full data change re-evaluates whether the empty view should be shown.
        RecyclerView.Adapter adapter = createAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshEmptyView();
            }
        });
        recyclerView.setAdapter(adapter);

        // Step 3: make sure the menu is displayed properly
        getActivity().closeOptionsMenu();

        // Step 4: show the content of the controller
        thumbnailsController.reload();
        
        // The fast scroller is attached after setAdapter, because it checks whether the adapter
        // provides sections.
        setupFastScroller(view);
        setupDragToSelect();

        updateHintView();

        return view;
    }


    /**
     * Adds the search-specific empty content into the given group and tags it, so
     * updateEmptyViewState can tell it apart from the default content.
     */
    protected void inflateSearchEmptyView(ViewGroup view) {
        View.inflate(getContainerActivity(), R.layout.vwemptysearch, view);
        view.setTag(searchEmptyTag);
    }

    /**
     * Builds the scroller for the current layout type: timeline style for mosaic, plain scroller
     * otherwise. It is pinned to the right edge at full height inside the placeholder. The
     * container screen is linked only when it implements FastScrollerContainer.
     */
    private GalleryFastScroller attachScroller(RelativeLayout fastScrollerPlaceHolderLayout) {
        GalleryFastScroller newFastScroller;
        if (getLayoutType() == ThumbnailsGridView.LayoutType.Mosaic) {
            newFastScroller = createMosaicScroller();
        } else {
            newFastScroller = createListScroller();
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        newFastScroller.setLayoutParams(layoutParams);
        fastScrollerPlaceHolderLayout.addView(newFastScroller);

        if (getContainerUiScreen() instanceof GalleryFastScroller.FastScrollerContainer) {
            newFastScroller.setFastScrollerContainer((GalleryFastScroller.FastScrollerContainer) getContainerUiScreen());
        }

        return newFastScroller;
    }

    private void configureGridLayout() {
        final int spacingPixels = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_detailed_page);
        GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(spacingPixels);
        recyclerView.addItemDecoration(itemDecoration);
        // The initial span count is the grid default; the width-based count replaces it after the
        // first layout.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), GRID_VIEW_GRID_INFO_DEFAULT.getColumn());
        recyclerView.setLayoutManager(manager);
    }

    private void configureListLayout() {
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
    }

    private void configureMosaicLayout() {
        final int spacingPixels = getResources().getDimensionPixelSize(R.dimen.thumbnail_padding_in_mosiac_page);
        UniformSpacingItemDecoration itemDecoration = new UniformSpacingItemDecoration(spacingPixels);
        recyclerView.addItemDecoration(itemDecoration);

        // Mosaic uses a vertical staggered manager starting at the mosaic default column count.
        NonScrollingStaggeredLayoutManager manager =
                new NonScrollingStaggeredLayoutManager(MOSAIC_VIEW_GRID_INFO_DEFAULT.getColumn(), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        // Pinch zoom is wired up only for the mosaic layout; list and grid get no scale detector.
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        recyclerView.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            // we don't block regular gestures, so we always return false
            return false;
        });
    }

    /**
     * The 10-pixel right padding keeps the list scroller off the screen edge.
     */
    private GalleryFastScroller createListScroller() {
        GalleryFastScroller listFastScroller = new GalleryFastScroller(getContext());
        listFastScroller.setPadding(0, 0, 10, 0);
        return listFastScroller;
    }

    private GalleryFastScroller createMosaicScroller() {
        return new TimelineFastScroller(getContext());
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract ThumbnailsGridViewController createController();

    /**
     * Maps the installed layout manager to its default column info. The grid check comes first;
     * any other manager, including the linear list one, falls back to the list default.
     */
    @NonNull
    private GridLayoutInfo detectCurrentGridInfo() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return GRID_VIEW_GRID_INFO_DEFAULT;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return MOSAIC_VIEW_GRID_INFO_DEFAULT;
        }

        return LIST_VIEW_GRID_INFO_DEFAULT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the controller's extras saved by onSaveInstanceState; nothing happens on a
        // fresh start or when the map is absent.
        if (savedInstanceState != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> t = (HashMap<String, Object>) savedInstanceState.getSerializable(CONTROLLER_STATE);
            if (t != null) {
                getController().restoreExtras(t);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a return from the open-item screen, whose request code is the enum ordinal. It
        // scrolls back to the position reported in the result, ignoring -1 or any missing
        // position.
        if (requestCode == Controller.ScreenID.OPEN_ITEM_SCREEN_ID.ordinal()
                && resultCode == Activity.RESULT_OK && data.hasExtra("RESULT_POSITION")) {
            int position = data.getIntExtra("RESULT_POSITION", -1);
            if (position >= 0) {
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tag is built through a method reference, so the string is only produced when debug
        // logging asks for it.
        Logger.debugWith(TAG, AndroidThumbnailsGridView::getConfigChangedTag);

        // the gridview will be resized (due to orientation change), so the column count
        // is recomputed once the new layout is done
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                applyColumnCount(true);
            }
        });

        // Close the menu
        getActivity().closeOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContainerActivity();

        // Without a host activity the menu is left as the superclass built it.
        if (context == null) {
            return;
        }

        inflater.inflate(R.menu.menu_fullsource, menu);

        // When cast is hidden, the chromecast entries from the inflated menu are removed rather
        // than left hidden.
        if (castMenuVisible) {
            MenuItem chromecastItem = ChromecastMenuHelper.setupChromecastItem(menu, castHelper);
            if (chromecastItem != null) {
                chromecastItem.setVisible(true);
            }
        } else {
            ChromecastMenuHelper.removeChromecastItems(menu);
        }

        iconDrawable = context.getApplicationContext().getResources().getDrawable(2131232720);

        // The filter applied here is cleared again in onDestroy.
        UiUtils.applyColorFilter(iconDrawable);

        multiSelectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
        // Visibility comes from the flag set by setMultiSelectMenuVisibility before the menu is
        // built.
        multiSelectMenuItem.setVisible(multiSelectMenuVisible);

        layoutMenuItem = menu.findItem(R.id.menuid_layout);
        viewOrderMenuItem = menu.findItem(R.id.menuid_view_order);

        showLayoutMenuItem();
    }


    /**
     * Hook for subclasses that need to hide or condition the layout menu item; the default always
     * shows it.
     */
    protected void showLayoutMenuItem() {
        layoutMenuItem.setVisible(true);
    }

    @Override
    public void onDestroy() {
        Logger.traceWith(TAG, AndroidThumbnailsGridView::getDestroyTag);

        // Detaching the adapter and scroll listener releases references the RecyclerView holds
        // before the field is cleared.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setOnScrollListener(null);
        }
        recyclerView = null;

        // The controller reference is dropped after this call, so the next getController() builds
        // a new one through createController().
        thumbnailsController.onShow();
        thumbnailsController = null;

        UiUtils.clearColorFilter(iconDrawable);
        controllerSubscription.dispose();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debugWith(TAG, () -> describeMenuItem(item));

        // Only the toolbar home button is consumed here, and it delegates to the subclass back
        // handling; all other items return false for other handlers.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The multi-select item is enabled whenever the adapter has items. With no items, it stays
        // enabled only if the controller is missing or a non-empty search query is active, and the
        // empty view is gone. Otherwise it is disabled and its title is greyed with a colour span.
        if (menu.findItem(R.id.menuid_enter_multiselect) != null){
            MenuItem multiSelectionItem = menu.findItem(R.id.menuid_enter_multiselect);
            SpannableString title = new SpannableString(multiSelectionItem.getTitle().toString());
            if (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
                if ((getController() == null || (getController().getSearchQuery() != null && !getController().getSearchQuery().isEmpty())) && emptyView.getVisibility()==View.GONE) {
                    multiSelectionItem.setEnabled(true);
                } else {
                    multiSelectionItem.setEnabled(false);
                    title.setSpan(new ForegroundColorSpan(Color.GRAY), 0, title.length(), 0);
                }
            } else {
                multiSelectionItem.setEnabled(true);
            }

            multiSelectionItem.setTitle(title);
        }

        // Runs on every menu preparation, so the view-order item is never visible in this base
        // class unless a subclass overrides this.
        hideViewOrderMenuItem();

    }

    protected void hideViewOrderMenuItem() {
        if (viewOrderMenuItem != null) {
            viewOrderMenuItem.setVisible(false);
        }
    }

    /**
     * Controller state goes into a HashMap because the bundle stores it as a Serializable under
     * CONTROLLER_STATE.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        HashMap<String, Object> t = new HashMap<>();
        getController().saveExtras(t);
        outState.putSerializable(CONTROLLER_STATE, t);
    }

    @Override
    public void updateRecyclerView() {
        // Safe to call before the view exists or after onDestroy cleared it; in those cases it
        // does nothing.
        if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Looks up the source plugin by the subclass-supplied id in the app-wide task queue.
     * getLayoutType depends on it, so it must resolve during onCreateView.
     */
    public SyncSource getRefreshablePlugin(){
        return AppInitializer.getInstance().getController().getTaskQueue().getSourceById(getRefreshablePluginId());
    }

    protected abstract int getRefreshablePluginId();

    /**
     * Lazily creates the thumbnails controller. onCreate reaches it through this getter, so the
     * controller exists before the view is built.
     */
    @Override
    public ThumbnailsGridViewController getController() {
        if (thumbnailsController == null) {
            thumbnailsController = createController();
        }
        return thumbnailsController;
    }

    @Override
    public abstract boolean onBackPressed();

    /**
     * Posts work to the host activity's UI thread; when the fragment is detached, the runnable is
     * silently dropped.
     */
    @Override
    public void runOnUIThread(Runnable toRun) {
        Activity context = getContainerActivity();
        if (context != null) {
            context.runOnUiThread(toRun);
        }
    }

    @Override
    public void setHintMessage(String message) {
        runOnUIThread(() -> showHint(message));
    }

    @Override
    public void hideHintMessage() {
        runOnUIThread(this::hideHintView);
    }

    /**
     * reset=true forces the empty content to be rebuilt even when its tag already matches.
     */
    @Override
    public void updateEmptyView(boolean reset) {
        runOnUIThread(() -> updateEmptyViewState(reset));
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Connects the fast scroller to the list and forwards both scroll-state and scroll-offset
     * callbacks to it. The section indicator, which drives the bucket title, is added only for
     * adapters that implement ItemSectionProvider, and it is shown per showTimeFrameBucket.
     */
    protected void setupFastScroller(View view) {
        final GalleryFastScroller galleryFastScroller = attachScroller(view.findViewById(R.id.fullsource_scrollbar_place_holder));
        galleryFastScroller.setRecyclerView(recyclerView);
        if (recyclerView.getAdapter() instanceof ItemSectionProvider) {
            galleryFastScroller.setSectionIndicator(new GalleryTitleSectionIndicator(getActivity(), timeFrameBucketTitle, this::hasItems));
            galleryFastScroller.setSectionIndicatorShown(showTimeFrameBucket());
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                galleryFastScroller.onScrollStateChanged(newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                galleryFastScroller.getOnScrollListener().onScrolled(recyclerView, dx, dy);
            }
        });
    }

    private void setupDragToSelect() {
        // Adapts selection by adapter position to the controller's id-based selection. Positions
        // whose id is NO_ID are treated as neither selectable nor selected.
        DragToSelectHelper.Selector selector = new DragToSelectHelper.Selector() {

            @Nullable
            private Long idAt(int position) {
                long id = recyclerView.getAdapter().getItemId(position);
                return (id == RecyclerView.NO_ID) ? null : id;
            }

            @Nullable
            private ThumbnailView viewAt(int position) {
                // Only holders currently bound on screen are found; off-screen positions yield
                // null and use the id fallback below.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);

                if (viewHolder instanceof ThumbnailCursorAdapter.ThumbnailViewHolder) {
                    return ((ThumbnailCursorAdapter.ThumbnailViewHolder) viewHolder).getThumbnailView();
                } else {
                    return null;
                }
            }

            @Override
            public boolean isSelectable(int position) {
                Long id = idAt(position);
                if (id != null) {
                    return getController().canSelect(id);
                } else {
                    return false;
                }
            }

            @Override
            public boolean isSelected(int position) {
                Long id = idAt(position);
                if (id != null) {
                    return getController().isSelected(id);
                } else {
                    return false;
                }
            }

            @Override
            public void setSelected(int position, boolean selectionState) {
                ThumbnailView thumbnailView = viewAt(position);

                // The view path is preferred when a bound thumbnail has an id. Otherwise the
                // adapter id is used directly, so selection still works for items scrolled out of
                // view during a drag.
                if (thumbnailView != null && thumbnailView.getItemId() != null) {
                    if (selectionState) {
                        getController().toggleItem(thumbnailView);
                    } else {
                        getController().deselectItem(thumbnailView);
                    }

                } else {
                    Long itemId = idAt(position);
                    if (itemId == null) {
                        return;
                    }

                    // fallback in case we cannot obtain a ThumbnailView
                    if (selectionState) {
                        getController().selectItem(itemId);
                    } else {
                        getController().deselectId(itemId);
                    }
                }
            }
        };

        // requireContext throws if the fragment is detached, so this must run while the fragment
        // is attached, as it does from onCreateView.
        dragToSelectHelper.attach(selector, recyclerView, requireContext());
    }

    @Override
    public void activateDragToSelect(ThumbnailView firstItem) {
        // The thumbnail must be a MediaBaseThumbnailView attached to this RecyclerView. Its layout
        // position becomes the drag anchor.
        dragToSelectHelper.selectItem(recyclerView.getChildLayoutPosition((MediaBaseThumbnailView) firstItem));
    }

    @Override
    public void deactivateDragToSelect() {
        dragToSelectHelper.detach();
    }

    /**
     * These setters only change flags read later, in onCreateView and onCreateOptionsMenu, so they
     * take effect only if called before those run.
     */
    public void setIsSingleItemSelected(boolean isSingleItemSelected) {
        this.singleItemSelected = isSingleItemSelected;
    }

    public void setMultiSelectMenuVisibility(boolean visible) {
        multiSelectMenuVisible = visible;
    }

    public void setMenuCastVisibility(boolean visible) {
        castMenuVisible = visible;
    }

    // width of the grid in dip
    private int getWidthDip() {
        // Converts measured pixels to dip and truncates. For example, 1080 px at density 2.625 is
        // 411.4, which becomes 411 dip. The result is 0 before the first measure.
        return (int) ((float) recyclerView.getMeasuredWidth() / getResources().getDisplayMetrics().density);
    }

    private int getThumbnailSizeDip() {
        return RECYCLER_VIEW_THUMB_DEFAULT_SIZE_DIP;
    }

    /**
     * Chooses which empty content is expected: the search variant when the controller has a query,
     * the default otherwise.
     */
    protected Object getEmptyViewTag() {
        return thumbnailsController.hasSearchQuery() ? searchEmptyTag : defaultEmptyTag;
    }



    /**
     * Stores the emitted layout and schedules the fade-and-apply animation on the UI thread; if
     * the activity is gone, the value is kept but nothing is redrawn.
     */
    public void setColumnsInfo(GridLayoutInfo info) {
        gridLayoutInfo = info;

        runOnUIThread(this::animateGridRefresh);
    }

    /**
     * The layout type is owned by the source plugin, not by this fragment.
     */
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return getRefreshablePlugin().getLayoutType();
    }

    @Override
    public void scrollToItem(long id) {
        if (recyclerView == null || recyclerView.getAdapter() == null)
            return;

        // If the adapter has no items yet, the scroll is deferred to the next full data change by
        // a one-shot observer that unregisters itself after scrolling.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    scrollToItemId(id);
                    recyclerView.getAdapter().unregisterAdapterDataObserver(this);
                }
            });
        } else {
            scrollToItemId(id);
        }
    }

    /**
     * Subclasses return true to show the time-bucket section indicator while fast scrolling.
     */
    public boolean showTimeFrameBucket() {
        return false;
    }

    public GridLayoutInfo getCurrentRecyclerViewSpansInfo() {
        return gridLayoutInfo;
    }

    // Views

    protected void applyColumnCount(boolean notify) {
        // notify=true discards the stored layout, so getGridLayoutInfo recomputes it from the
        // current width, as needed after a rotation.
        if (notify) {
            resetGridInfo();
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // Adapters that lay out by column are told the count before the span count changes and the
        // data is redrawn.
        if (adapter instanceof CompositeAdapter)
            ((CompositeAdapter) adapter).notifyChildPosition(getGridLayoutInfo().getColumn());

        if (adapter instanceof MosaicMetadataAdapter)
            ((MosaicMetadataAdapter) adapter).setColumnCount(getGridLayoutInfo().getColumn());

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Both grid and staggered managers get the new span count and a full rebind; the linear
        // list manager is left untouched.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(getGridLayoutInfo().getColumn());
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setSpanCount(getGridLayoutInfo().getColumn());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called from the adapter observer on each data change; it never forces a rebuild of the empty
     * content.
     */
    protected void refreshEmptyView() {
        updateEmptyView(false);
    }

    /**
     * Hook for subclasses to refresh the hint when the view is created; it does nothing by
     * default.
     */
    public void updateHintView() {
    }

    @Override
    public abstract void reportSessionToMonitor();

    /**
     * Fades the list to half opacity over 100 ms, applies the current column count while it is
     * dimmed, then fades back in over 100 ms, so the reflow is hidden behind the fade.
     */
    private void animateGridRefresh() {
        Animation go = new AlphaAnimation(1, 0.5f);
        go.setInterpolator(new DecelerateInterpolator());
        go.setDuration(100);

        go.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                applyColumnCount(false);
                // now fade in
                Animation go = new AlphaAnimation(0.5f, 1);
                go.setInterpolator(new AccelerateInterpolator());
                go.setDuration(100);
                recyclerView.startAnimation(go);
            }
        });

        recyclerView.startAnimation(go);
    }


    private void hideHintView() {
        hintTextView.setVisibility(View.GONE);
    }

    private static String getConfigChangedTag() {
        return "onConfigurationChanged";
    }

    private static String getDestroyTag() {
        return "onDestroy";
    }

    private static String describeMenuItem(MenuItem item) {
        return " Selected menu item " + item.getTitle();
    }

    protected void zoomIn() {
        // the layout is forced to have a different numbers of columns
        gridLayoutInfo = GridLayoutHelper.fromColumnCount(gridLayoutInfo.getColumn() - 1);
    }

    protected void zoomOut() {
        // the layout is forced to have a different numbers of columns
        gridLayoutInfo = GridLayoutHelper.fromColumnCount(gridLayoutInfo.getColumn() + 1);
    }

    private void showHint(String message) {
        hintTextView.setVisibility(View.VISIBLE);
        hintTextView.setText(message);
    }

    /**
     * Shows the empty view only when the adapter has no items. Its content is rebuilt when the
     * expected tag differs by reference from the current one, or when reset is requested;
     * otherwise the existing children are reused.
     */
    private void updateEmptyViewState(boolean reset) {
        if (recyclerView != null) {
            if (recyclerView.getAdapter().getItemCount() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
                if ((getEmptyViewTag() != this.emptyView.getTag()) || reset) {
                    this.emptyView.removeAllViews();
                    fillEmptyView(emptyView);
                }
            } else {
                this.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passed to the section indicator as a callback, so it must tolerate a null recycler or
     * adapter.
     */
    private Boolean hasItems() {
        return (recyclerView != null) && (recyclerView.getAdapter() != null) && recyclerView.getAdapter().getItemCount() > 0;
    }

    /**
     * Default empty content exists only for searches; subclasses override this to fill the
     * non-search case.
     */
    protected void fillEmptyView(ViewGroup view) {
        if (thumbnailsController.hasSearchQuery()) {
            inflateSearchEmptyView(emptyView);
        }
    }

    /**
     * Linear scan of adapter ids that scrolls to the first match; an unknown id leaves the
     * position unchanged.
     */
    private void scrollToItemId(long id) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                if (adapter.getItemId(i) == id) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Lazily computes the layout as width in dip divided by 160, raised to at least the current
     * manager's default column count. For example, 411 dip gives 2 columns, and the larger of 2
     * and the default is passed to GridLayoutHelper. The result is cached until resetGridInfo
     * clears it.
     */
    protected GridLayoutInfo getGridLayoutInfo() {
        if (gridLayoutInfo == null) {
            int columns = getWidthDip() / getThumbnailSizeDip();
            GridLayoutInfo currentInfo = detectCurrentGridInfo();
            gridLayoutInfo =  GridLayoutHelper.fromColumnCount(Math.max(columns, currentInfo.getColumn()));
        }
        return gridLayoutInfo;
    }

    /**
     * Subclasses may swap the layout, but it must still contain every view id that onCreateView
     * and setupFastScroller look up.
     */
    protected int getLayoutResId() {
        return R.layout.frafullsource;
    }

    protected void resetGridInfo() {
        gridLayoutInfo = null;
    }

}
