/*
 * Lets the user pick items from one sync source and returns their ids to the calling activity. The
 * caller passes a source id and an optional serialized Config through the launching intent.
 * onCreate resolves the source and sets up a one-page pager whose only fragment is a thumbnail
 * grid, which gets the same Config and filters as fragment arguments. The grid's
 * PickItemsController tracks the selection and keeps the options menu in step with it. The done
 * menu item, or a tap in single-item auto-done mode, leads to finishWithItems, which checks the
 * selection against the Config and sets RESULT_OK with the ids, and guids when requested.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ErrorNotifier;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.functional.SerializableFunction;
import com.gallavio.util.StringUtil;

import app.view.FullSourceView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

import app.mediametadata.MediaMetadataUtils;

import app.analytics.EventExtras;
import app.plugins.SyncSource;
import tracking.AnalyticsParams;

/**
 * Activity encapsulating the logic of picking an items from a source.
 */
public class AndroidPickItemsFromSource extends ScreenBasicFragmentActivity {


    /**
     * The key of the extra holding the request {@link Config}.
     */
    public static final String REQUEST_CONFIG = "AndroidPickItemsFromSourcerequestConfiguration";

    /**
     * The key of the extra that indicates the id of the source for which to pick the items.
     */
    public static final String REQUEST_REFRESHABLE_PLUGIN_ID = "AndroidPickItemsFromSource_refreshableId";

    /**
     * The result key for the list of itemIds picked.
     */
    public static final String RESULT_ITEM_IDS = "AndroidPickItemsFromSource_itemIds";

    /**
     * The result key for the list of guids picked.
     */
    public static final String RESULT_ITEM_GUIDS = "AndroidPickItemsFromSource_guids";

    /**
     * Resolved in onCreate from the request id. It supplies the name for analytics, the id echoed
     * back in the result, and the table used for origin and guid lookups.
     */
    private SyncSource refreshableSource;

    /**
     * Starts as a default Config so code that reads it before onCreate has values. onCreate
     * replaces it with the intent's Config when one was sent.
     */
    private Config config = new Config();

    /**
     * Grid fragment of the single pager page. The adapter sets it both when it creates the
     * fragment and when a restored one is reattached. It is null until then, which finishWithItems
     * treats as not ready.
     */
    private PickItemFromSourceThumbnailsGridView gridView;

	/**
	 * Copies the boxed ids into a primitive array in the collection's iteration order, as the
	 * intent extra needs. A null element would throw when unboxed.
	 */
	private long[] toLongArray(Collection<Long> in) {
		long[] out = new long[in.size()];
		Iterator<Long> it = in.iterator();
		for (int i = 0; i < in.size(); i++) {
			out[i] = it.next();
		}
		return out;
	}

	/**
	 * Called by the done menu item; it simply delegates to finishWithAllItems.
	 */
	private void finishWithCurrentSelection() {
		finishWithAllItems();
	}
	    
	/**
	 * Returns only the ids the grid controller currently has selected. Nothing happens while the
	 * grid is still null.
	 */
	private void finishWithAllItems() {
		if (gridView != null) {
			Collection<Long> selectedItems = gridView.getController().getSelectedIds();            
			finishWithItems(selectedItems);
		}
	}    
	    
	/**
	 * Wraps one id in a list so the single-item auto-done path goes through the same checks as the
	 * done action.
	 */
	private void finishWithItem(Long item) {
		List<Long> items = new ArrayList<Long>();
		items.add(item);
	    finishWithItems(items);
	}

    @Override
    protected AnalyticsParams getPageInfo() {
        // Page info carries the source name only once onCreate has resolved the source; before
        // that the params stay empty.
        AnalyticsParams params = new AnalyticsParams();
        if (refreshableSource != null) {
            params.put(ExtraKey.ITEM, EventExtras.itemExtraForSource(refreshableSource.getName()));
        }
        return params;
    }

	/**
	 * Without a grid or controller the activity just closes and keeps the default canceled result.
	 * Otherwise the selection must pass the empty-selection and origin checks. A failing check
	 * leaves the activity open with no result, so the user can change the selection.
	 */
	protected void finishWithItems(Collection<Long> items) {        
        // Read again from the intent, so guids are returned only when the caller actually sent a
        // Config asking for them. The field config may be a default instance.
        Config requestConfig = (Config) getIntent().getSerializableExtra(REQUEST_CONFIG);

		if (gridView == null || gridView.getController() == null) {
			// Not yet available
			finish();
			return;
		}
		
		// Check required selection
		if (!config.allowEmptySelection && items.isEmpty()) {
			return;
		}	

		Intent intent = new Intent();
		intent.putExtra(RESULT_ITEM_IDS, toLongArray(items));
		// The source id goes back under the request key, so the caller knows which source the ids
		// belong to.
		intent.putExtra(REQUEST_REFRESHABLE_PLUGIN_ID, refreshableSource.getId());

		// Check OMH restriction
		if (config.allowOnlyOMHItems) {
			// Each id must map to a record in the source table whose origin is OMH. Example: for
			// ids {5, 9} where only 5 passes, the error is shown at 9 and no result is returned.
			for (Long itemId : items) {
				Record r = MediaMetadataUtils.findItemByKey(itemId, refreshableSource.getTable());
				if (r != null && MediaMetadataUtils.isOmhOrigin(r)) {
					continue;
				}

				// Unallowed item, notify and return
				ErrorNotifier.showErrorKey("pick_items_failed_items_from_my_connection");
				return;
			}
		}

		// Determine if guids are needed
        if (requestConfig != null && requestConfig.returnAlsoGuids) {            
            // Guids for the whole selection are looked up in the same source table and added as a
            // String array beside the ids.
            Vector<String> guids = MediaMetadataUtils.getGuidsByIdVector(new Vector<Long>(items), refreshableSource.getTable());
            intent.putExtra(RESULT_ITEM_GUIDS, guids.toArray(new String[] {}));
        }

		setResult(RESULT_OK, intent);
		finish();
	}

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PICK_ITEMS_FROM_SOURCE_SCREEN_ID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 2048 when the caller sent no source id.
        int refreshablePluginId  = getIntent().getIntExtra(REQUEST_REFRESHABLE_PLUGIN_ID, 2048);

        // Retrieve the request arguments, if any is available
        config = (Config) getIntent().getSerializableExtra(REQUEST_CONFIG);
        if (null == config) {
            config = new Config();
        }

        setContentView(R.layout.actpickitemsfromsource);       
        // The source must be resolved before the pager is set up, because the adapter's getItem
        // creates the grid only when this is non-null.
        refreshableSource = AppInitializer.getInstance().getController().getTaskQueue().getSourceById(refreshablePluginId);

        // Both the up arrow and the home button follow config.showBackArrow. The grid fragment
        // ignores its own setDisplayHomeAsUpEnabled calls.
        getSupportActionBar().setDisplayHomeAsUpEnabled(config.showBackArrow);
        getSupportActionBar().setHomeButtonEnabled(config.showBackArrow);        

        ItemsPagerAdapter adapter = new ItemsPagerAdapter(getSupportFragmentManager());

        // The pager hosts the single grid fragment created by ItemsPagerAdapter.
        ViewPager pager = findViewById(R.id.actpickitems_view_pager);
        pager.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves through onBackPressed without setting a result, while done returns the current
        // selection.
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            case R.id.menuid_pick_items_from_source_done: {
                finishWithCurrentSelection();        
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    
        // Registers this activity with the main configuration each time it comes to the
        // foreground.
        AppInitializer.getInstance().getMainConfig().addActivity(this);
    }
   
    /**
     * Selection controller for the grid. It picks the page title from the Config, enforces
     * single-item selection, and asks the activity to rebuild its menu when the selection changes.
     */
    public static class PickItemsController extends AndroidChronologicalFullViewController {    

        /**
         * Set at construction, then overwritten by the grid's onCreate with the Config from its
         * arguments.
         */
        private Config config;

        public PickItemsController(FullSourceView host, Controller viewController, Config config){
            super(host, viewController);
            this.config = config;
        }

        /**
         * A caller-supplied title function takes priority over the built-in selection titles.
         */
        private String getPageTitle(int numSelectedItems) {
            if (null != config.pageTitleSupplier) {
                return config.pageTitleSupplier.apply(numSelectedItems);
            }
            
            return getSelectionTitle(numSelectedItems);
        }

        /**
         * Example: 3 selected gives the items_selected string with every ${N} replaced by 3. 0
         * selected gives the singular or plural select prompt, depending on isSingleItem.
         */
        private String getSelectionTitle(int numSelectedItems) {
            String title = config.isSingleItem ? strings.getString("actionbar_select_item") : strings
                    .getString("actionbar_select_items");
            String selectedTitle = StringUtil.replaceAllOccurrences(strings.getString("actionbar_items_selected"), "${N}",
                    Integer.toString(numSelectedItems));

            return numSelectedItems > 0 ? selectedTitle : title;
        }

        @Override
        protected boolean updateSelectionState() {
            // After the base update, the menu is invalidated so onPrepareOptionsMenu can retitle
            // the done item for the new count.
            boolean updated = super.updateSelectionState();
            ((Fragment) gridView).getActivity().supportInvalidateOptionsMenu();
            return updated;
        }

        /**
         * False only in single-item mode with auto-done, where a tap already finishes the picker.
         */
        public boolean isDoneActionVisible() {
            return !config.isSingleItem || !config.triggerDoneActionUponSelection;
        }

        @Override
        protected String getTitle() {
            return getPageTitle(getSelectedCount());
        }

        protected void invalidateOptionsMenu2() {
            ((Fragment) gridView).getActivity().supportInvalidateOptionsMenu();
        }

        /**
         * Invalidates the menu only while the grid is attached to an activity, and always lets the
         * menu show.
         */
        protected boolean onBeforeMenuShown() {
            if(((Fragment) gridView).getActivity()!=null) {
                ((Fragment) gridView).getActivity().invalidateOptionsMenu();
            }
            return true;
        }

        @Override
        public void handleClick(ThumbnailView view) {            
            // With auto-done, a tap returns that item at once. Without it, the old selection is
            // cleared first, so at most one item stays selected. Multi-select goes straight to
            // trySelect.
            if (config.isSingleItem) {      
                if (config.triggerDoneActionUponSelection) {
                    FragmentActivity activity = ((Fragment) gridView).getActivity();
                    // If the host is not this activity, the tap falls through to a normal
                    // selection.
                    if (activity instanceof AndroidPickItemsFromSource) {                        
                        ((AndroidPickItemsFromSource) activity).finishWithItem(view.getItemId());
                        return;
                    }                    
                } else {
                    // Replace the old selection
                    clearSelection();
                }         
            }
            trySelect(view);
        }
    }

    /**
     * See {@link AndroidPickItemsFromSource#REQUEST_CONFIG}
     */
    public static class Config implements Serializable {
        
        /**
         * Hint message to display in the source view.
         */
        public String hintMessage;
        
        /**
         * Optional filter - label
         */
        public Long labelFilter;
        
        /**
         * Optional filter - media type of items
         */
        public String mediaTypeFilter;
        
        /**
         * Optional filters - extensions
         */
        public ExtensionsFilter extensionsFilter;
        
        /**
         * Single item selection
         */
        public boolean isSingleItem;

        /**
         * When isSingleItem is true, selecting an item also performs the done action.
         */
        public boolean triggerDoneActionUponSelection = false;
        
        /**
         * If false, an empty selection is not accepted.
         */
        public boolean allowEmptySelection = false;

        /**
         * If true, also guids are returned
         */
        public boolean returnAlsoGuids;

        /**
         * If true, only items of OMH origin are accepted.
         */
        public boolean allowOnlyOMHItems = false;

        /**
         * Custom done action title
         */
        public String doneActionMessage;

        /**
         * Custom done action title when the selection is empty
         */
        public String doneActionMessageWhenEmptySelection;

        /**
         * Custom title to display when there are no items
         * of the relative source.
         */
        public String emptyViewTitle;

        /**
         * Custom message to display when there are no items
         * of the relative source.
         */
        public String emptyViewMessage;

        /**
         * Custom icon to display when there are no items
         * of the relative source.
         */
        public Integer emptyViewIcon;

        /**
         * If true, the done action is always shown.
         */
        public boolean doneActionAlwaysVisible = false;

        /**
         * Optional supplier of the page title for a given number of selected items.
         */
        public SerializableFunction<Integer, String> pageTitleSupplier;

        /**
         * Read in onCreate for both the up arrow and the home button; defaults to true.
         */
        public boolean showBackArrow = true;
    }

    /**
     * Adapter fragments for all items in a source
     */
    public class ItemsPagerAdapter extends FragmentPagerAdapter {

        public ItemsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Exactly one page: the grid for the requested source.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The single page has no title.
            return null;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // A restored fragment is returned without getItem, so keep it here as well.
            if (item instanceof PickItemFromSourceThumbnailsGridView) {
                gridView = (PickItemFromSourceThumbnailsGridView) item;
            }
            return item;
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 0 with a resolved source gets a grid. Otherwise null is returned and
            // gridView keeps its old value.
            if (position == 0 && refreshableSource != null) {
                gridView = new PickItemFromSourceThumbnailsGridView();

                Bundle args = new Bundle();
                args.putInt(PickItemFromSourceThumbnailsGridView.EXTRA_REFRESHABLE_ID, refreshableSource.getId());
                // The whole Config travels as a serializable argument, so the fragment recovers it
                // in onCreate even after being recreated.
                args.putSerializable(PickItemFromSourceThumbnailsGridView.EXTRA_CONFIG, config);                
                // Each optional filter is put only when set; otherwise the fragment receives no
                // key for it.
                if (config.labelFilter != null) {
                    args.putLong("EXTRA_FILTER_BY_LABEL", config.labelFilter);
                }

                if (config.mediaTypeFilter != null) {
                    args.putString("EXTRA_FILTER_BY_MEDIA_TYPE", config.mediaTypeFilter);
                }

                if (config.extensionsFilter != null) {
                    args.putSerializable("FILTER_BY_EXTENSION", config.extensionsFilter);
                }

                // The uploaded filter is always set to TRUE for this picker.
                args.putSerializable("EXTRA_FILTER_BY_UPLOADED", Boolean.TRUE);

                gridView.setArguments(args);
                
                return gridView;
            }
            
            return null;
        }
    }

    /**
     * Grid fragment that shows the source's thumbnails, with its menu, empty view and hint taken
     * from the Config argument.
     */
    public static class PickItemFromSourceThumbnailsGridView extends AndroidChronologicalSourceView {
        public static final String EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID";    
        public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
        
        /**
         * Holds the default Config until onCreate reads the argument. createController may already
         * have captured this instance.
         */
        private Config config = new Config();

        /**
         * Turns off the single-item flag, the multi-select menu and the cast menu.
         */
        public PickItemFromSourceThumbnailsGridView() {
            super();
            setIsSingleItemSelected(false);
            setMultiSelectMenuVisibility(false);
            setMenuCastVisibility(false);       
        }

        /**
         * Example: with 0 selected and a when-empty message set, that message is returned.
         * Otherwise doneActionMessage is returned; it may be null, in which case the item's title
         * stays unchanged.
         */
        private String getDoneActionMessage() {

            String doneMessage = config.doneActionMessage;
            if (getController().getSelectedCount() == 0) {
                String messageWhenEmptySelection = config.doneActionMessageWhenEmptySelection;
                if (messageWhenEmptySelection != null) {
                    doneMessage = messageWhenEmptySelection;
                }
            }
            return doneMessage;
        }

        /**
         * Each empty-view getter prefers the Config value and falls back to the default
         * placeholder image or string.
         */
        private int getEmptyViewIcon() {
            Integer icon = config.emptyViewIcon;
            return icon != null ? icon : getPlaceholderImageResource();
        }

        private String getEmptyViewTitle() {
            String title = config.emptyViewTitle;
            return title != null ? title : messageResolver.getString("source_placeholder_fullview_pickitem_title");
        }

        private String getEmptyViewMessage() {
            String message = config.emptyViewMessage;
            return message != null ? message : messageResolver.getString("source_placeholder_fullview_pickitem_text");
        }


        @Override
        protected Object getEmptyViewTag() {
            // Matches the tag set in fillEmptyView.
            return defaultEmptyTag;
        }

        @Override
        protected FullSourceViewController createController() {
            // The controller gets whatever config is current when it is created; onCreate patches
            // it afterwards.
            return new PickItemsController(this, controller, this.config);
        }    

        @Override
        protected int getRefreshablePluginId() {
            // Source id from the arguments written by ItemsPagerAdapter.getItem.
            return (getArguments().getInt(PickItemFromSourceThumbnailsGridView.EXTRA_REFRESHABLE_ID));
        }    

        @Override
        protected void fillEmptyView(ViewGroup emptyView) {
            // Inflates the placeholder layout into the empty view and fills its title, message and
            // icon from the Config getters.
            View.inflate(getContainerActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);

            TextView title = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle);
            TextView message = (TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
            ImageView icon = (ImageView) emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

            emptyView.setTag(defaultEmptyTag);

            title.setText(getEmptyViewTitle());
            message.setText(getEmptyViewMessage());
            icon.setImageResource(getEmptyViewIcon());            
        }    

        @Override
        protected void showLayoutMenuItem() {
            // The layout switch is always hidden in the picker.
            layoutMenuItem.setVisible(false);  
        }

        /**
         * Left empty so the fragment cannot change the activity's up arrow, which follows
         * config.showBackArrow.
         */
        @Override
        public void setDisplayHomeAsUpEnabled(boolean enable) {
            // Do nothing
        }    

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Replaces the default Config with the caller's one from the arguments.
            config = (Config) getArguments().getSerializable(EXTRA_CONFIG);

            FullSourceViewController controller = getController();
            // A controller created during super.onCreate holds the default Config, so the real one
            // is pushed into it.
            if (controller instanceof PickItemsController) {
                ((PickItemsController)controller).config = config;
            }

            // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
            // fragment.
            setHasOptionsMenu(true);
        } 

        @Override
        public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            // With single-item auto-done the menu is never inflated, even when doneActionAlwaysVisible is set.
            if (!config.isSingleItem || !config.triggerDoneActionUponSelection) {
                // Example: a multi-select config passes the outer test, and isDoneActionVisible is
                // then true, so the done item is inflated.
                if (config.doneActionAlwaysVisible || ((PickItemsController) getController()).isDoneActionVisible()) {
                    // Add the done action
                    inflater.inflate(R.menu.menu_pick_items_from_source, menu);                
                }
            }   
        }

        @Override
        public void onPrepareOptionsMenu(@NotNull Menu menu) {
            super.onPrepareOptionsMenu(menu);

            // The done item may be absent from the menu, so its title is set only when both a
            // title and the item exist.
            String doneTitle = getDoneActionMessage();
            if (doneTitle != null) {
                MenuItem doneItem = menu.findItem(R.id.menuid_pick_items_from_source_done);
                if (doneItem != null) {
                    doneItem.setTitle(doneTitle);
                }
            }  
        }

        @Override
        public void updateHintView() {
            // Without a Config hint, the current hint message is kept.
            String hint = config.hintMessage;            
            if (hint != null) {
                setHintMessage(hint);
            }
        }
    }
}
