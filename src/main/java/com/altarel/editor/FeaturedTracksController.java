/*
 * Shows a list of tracks from a media-library query, lets the user preview the selected row's
 * audio, and reports the chosen track, or null on back, to a SelectionListener. Finished queries
 * replace queryResult, which feeds the TableView data-source methods; configureTrackView sets each
 * row's audio state from selectedItem, deselectingItem, loading and the player. A preview request
 * starts PreviewLoadTask on a worker thread, which stops current audio and posts ResolveTask to
 * handler; that calls resolvePreviewUrl, which plays the fetched URL only if the item is still
 * selected and the player is stopped. tearDown, run on choose or back, releases the player,
 * interrupts worker threads, clears handler and removes the observers the constructor registered.
 */
package com.altarel.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.media4.AuthTokenFactory;
import app.media4.DeviceManager;
import app.media4.NetworkMonitor;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import android.widget.FrameLayout;
import app.media4.SortOption;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTile;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.widget.FadingProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the featured tracks, lets the user preview the selected one and reports the
 * track that was picked.
 */
public final class FeaturedTracksController extends ViewController implements View.OnClickListener,
        FeaturedTracksPreviewAudioPlayer.Listener, TableView.TableDataSource, MediaTile.OnClickHandler,
        MediaContentQuery.MediaContentQueryListener, NotificationHandler {

	public interface SelectionListener {
		/**
		 * Called when an item is selected, or null if cancelled.
		 */
		public void onItemSelected(MediaItem item);
	}

	/**
	 * Monitor that getSelectedItem holds while reading selectedItem inside the fetch callback.
	 */
	protected final Object lock = new Object();

	private TableView tableView;
	private ImageButton backButton;
	private FadingProgressBar progressBar;
	/**
	 * Package-private so PreviewLoadTask can stop it and check for an abandon request;
	 * releasePlayer sets it to null and playPreview recreates it on the next preview.
	 */
	FeaturedTracksPreviewAudioPlayer previewPlayer;
	private SelectionListener selectionListener;
	private MediaItem selectedItem;
	/**
	 * Row object that should show the deselecting animation state once; configureTrackView clears
	 * it after the first row that matches it.
	 */
	private MediaItem deselectingItem;
	/**
	 * Keeps showPreviewAlert from stacking dialogs; the dialog's completion handler resets it.
	 */
	private boolean alertShowing;
	/**
	 * The most recently clicked track view, updated directly on play or pause so its state changes
	 * without waiting for the table to rebind.
	 */
	private RealTimesFeaturedTrackView activeTrackView;
	/**
	 * Raised when a preview is requested and cleared when the player reports PLAYING or URL
	 * resolution fails; drives the preparing state in configureTrackView.
	 */
	private boolean loading = false;
	/**
	 * Bound to the Looper of the constructing thread; worker threads post UI work through it.
	 * tearDown sets it to null, after which those posts are skipped.
	 */
	Handler handler = new Handler();

	/**
	 * Each new request of the same kind interrupts the previous thread before replacing it.
	 */
	private Thread previewThread;
	private Thread pauseThread;

	private MediaContentQuery query;

	private MediaContentQueryDescriptor queryDescriptor;

	/**
	 * Replaced wholesale by every finished query; onCreate supplies an empty one so data-source
	 * calls before the first result see no rows.
	 */
	private MediaContentQueryResult queryResult;

	/**
	 * Builds the single descriptor that both restart methods reuse, adding the properties
	 * SectionsGenerator associates with its sort order, then registers for three notifications and
	 * creates the preview player.
	 */
	public FeaturedTracksController() {
		queryDescriptor = new MediaContentQueryDescriptor();
		queryDescriptor.setSortOrder(new SortOption(7, true));
		queryDescriptor.setMediaType(1);
		queryDescriptor.setTypeFilter(1);
		queryDescriptor.setGroupMode(0);
		queryDescriptor.setFieldMask(16448);
		queryDescriptor.setIncludeUnavailable(false);
		queryDescriptor.setIncludeSubgroups(true);
		queryDescriptor.setShuffle(true);
		queryDescriptor.setAscending(true);
		PropertySet set = new PropertySet();
		set.addAll(SectionsGenerator.propertySetForSort(queryDescriptor.getSortOrder()));
		queryDescriptor.setProperties(set);

		// If no NotificationCenter exists yet, no observers are registered and handleNotification
		// is never called.
		NotificationCenter notificationCenter = NotificationCenter.getInstance();
		if (notificationCenter != null) {
			notificationCenter.addObserver(this, "app.suspending");
			notificationCenter.addObserver(this, "com.altarel.nm.didDisconnect");
			notificationCenter.addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
		}

		// Player callbacks arrive at onStateChanged and onError through this listener.
		previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
		previewPlayer.setListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A result already held by this instance is kept when onCreate runs again.
		if (queryResult == null) {
			queryResult = new MediaContentQueryResult();
		}
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent,
	        Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.featuredTracksView, parent, false);

		backButton = (ImageButton) v.findViewById(ResourceIds.backButton);
		backButton.setOnClickListener(this);

		((TextView) v.findViewById(ResourceIds.titleLabel))
		        .setText(ResourceIds2.featuredTracksTitle);

		tableView = (TableView) v.findViewById(ResourceIds.tableView);
		tableView.setDataSource(this);

		progressBar = (FadingProgressBar) v.findViewById(ResourceIds.progressBar);
		progressBar.setShowAnimationDuration(250L);
		progressBar.setHideAnimationDuration(250L);

		return v;
	}

	@Override
    protected void onHidden() {
	    super.onHidden();

	    // Only stops audio; onVisible reruns the query and, if a track was selected, starts
	    // loading its preview again.
	    if (previewPlayer != null && previewPlayer.isPlaying()) {
	    	previewPlayer.stop();
	    }
    }

	@Override
	protected void onVisible() {
	    super.onVisible();
	    
	    // Shows the progress bar, which mediaContentQueryDidEnd hides.
	    restartLibraryQuery();
	    
	    if (selectedItem != null) {
	    	beginPreviewLoad(selectedItem);
	    }
	}

	protected void onMediaLibraryDidChangeNotification(
	        MediaLibraryNotification<MediaObject> notification) {
		// Reruns the query only when the change touches the device found by that flag lookup,
		// using the animated variant without the progress bar.
		if (notification.affectsDevice(DeviceManager.getInstance().findDeviceByFlags(64))) {
			restartFilteredQuery();
		}
	}

	@Override
	public void prepareViewForReuse(View view) {
		cancelImageLoading(view);
	}

	/**
	 * onClick checks this before handling any row event, so both choosing and previewing require
	 * it.
	 */
	private boolean isPreviewAllowed() {
		return NetworkMonitor.getInstance().isConnected4();
	}

	/**
	 * loading is only raised here, never lowered, so the non-preview reselection after a query
	 * keeps any pending load state for the rematched row.
	 */
	private void selectItem(MediaItem item, boolean preview) {
		loading = loading || preview;

		selectedItem = item;

		if (preview) {
			playPreview();
		}
	}

	/**
	 * Recreates the player if releasePlayer has dropped it, for example after an error dialog or a
	 * disconnect, then loads selectedItem.
	 */
	private void playPreview() {
		loading = true;

		if (previewPlayer == null) {
			previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
			previewPlayer.setListener(this);
		}

		beginPreviewLoad(selectedItem);
	}

	/**
	 * Stops rather than releases, so the same player instance serves the next preview.
	 */
	private void stopPreview() {
		pausePreview();
	}

	/**
	 * Stopping and the wait of up to 500 ms run off the UI thread; the paused state and reload are
	 * posted only if the player confirmed it stopped in time.
	 */
	private void pausePreview() {
		if (pauseThread != null) {
			pauseThread.interrupt();
		}

		pauseThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean stopped = true;
				// Local copy because releasePlayer on the UI thread can set the field to null
				// during the wait.
				FeaturedTracksPreviewAudioPlayer player = previewPlayer;
				if (player != null && player.isPlaying()) {
					player.stop();
					stopped = player.awaitStopped(500L);
				}

				// handler is null after tearDown, so a pause that finishes after the screen closes
				// posts nothing.
				if (stopped && handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (activeTrackView != null) {
								activeTrackView
								        .setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
							}

							reloadData();
						}
					});
				}
			}
		});

		pauseThread.start();
	}

	/**
	 * Decides on isPlaying alone; a preview still loading counts as not playing, so tapping the
	 * same row again starts a fresh load.
	 */
	private void togglePreview() {
		FeaturedTracksPreviewAudioPlayer player = previewPlayer;
		if (player != null && player.isPlaying()) {
			stopPreview();
		}
		else {
			playPreview();
		}
	}

	/**
	 * Requires setSelectionListener to have been called. The listener runs between starting the
	 * pause thread and tearDown, which then interrupts that thread and releases the player.
	 */
	private void chooseItem(MediaItem item) {
		stopPreview();

		selectionListener.onItemSelected(item);

		tearDown();
	}

	private void tearDown() {
		// Unretain objects used during preview.
		activeTrackView = null;

		// Player is released before handler is cleared so its stop wait happens while posted
		// callbacks can still be removed below.
		releasePlayer();

		if (previewThread != null) {
			previewThread.interrupt();
			previewThread = null;
		}

		if (pauseThread != null) {
			pauseThread.interrupt();
			pauseThread = null;
		}

		if (handler != null) {
			handler.removeCallbacksAndMessages(null); // Use null to remove all callbacks.
			handler = null;
		}

		// Removes the same three observers the constructor added.
		NotificationCenter notificationCenter = NotificationCenter.getInstance();

		notificationCenter.removeObserver(this, "app.suspending");
		notificationCenter.removeObserver(this, "com.altarel.nm.didDisconnect");
		notificationCenter.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
	}

	private void cancelImageLoading() {
		if (tableView != null) {
			List<View> views = tableView.getVisibleTableViewCells();
			for (View view : views) {
				cancelImageLoading(view);
			}
		}
	}

	/**
	 * Replaces previewThread each call; a ResolveTask already posted by an older thread may still
	 * run, and resolvePreviewUrl then ignores it unless its item is still the selected one.
	 */
	private void beginPreviewLoad(MediaItem item) {
		if (previewThread != null) {
			previewThread.interrupt();
		}

		previewThread = new Thread(new PreviewLoadTask(this, item));

		previewThread.start();
	}

	private MediaItem getSelectedItem() {
		synchronized (lock) {
			return selectedItem;
		}
	}

	/**
	 * Package-private so ResolveTask can call it. Playback starts only if there is no error, the
	 * callback item's global ID matches the selection, and the player exists, has no abandon
	 * request and is stopped; if any of these fails without an error, nothing happens and loading
	 * stays raised.
	 */
	final void resolvePreviewUrl(MediaItem item) {
		item.fetchFromDevice(-1, new MediaItem.ResultCallback() {
			@Override
			public void onResult(MediaItem item, MediaItem.ItemResult result, Exception error) {
				if (error == null && selectedItem != null
				        && getSelectedItem().getGlobalPersistentID()
				                .equals(item.getGlobalPersistentID())
				        && previewPlayer != null && !previewPlayer.hasAbandonRequest()
				        && previewPlayer.isStopped()) {

					String uri = result.getUrl().toString();
					Map<String, String> headers = new HashMap<String, String>();
					// The authorization header is added only when the selected item is not on the
					// local device.
					if (!selectedItem.isOnLocalDevice()) {
						headers.put("X-RSL-AUTHORIZATION", AuthTokenFactory.createAuthToken());
					}

					previewPlayer.play2(uri, headers);
				}
				else if (error != null) {
					// Local copy because tearDown can set handler to null; loading is reset and
					// rows rebound before the error dialog is shown.
					final Handler h = handler;
					if (h != null) {
						h.post(new Runnable() {
							@Override
							public void run() {
								loading = false;
								reloadData();
								showPlayerError(ResourceIds2.playerErrorMessage);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Blocks the calling thread for up to 500 ms while the abandoned player stops; afterwards
	 * every user of previewPlayer must handle null.
	 */
	private void releasePlayer() {
		if (previewPlayer != null) {
			previewPlayer.abandon();
			previewPlayer.awaitStopped(500L);
			previewPlayer = null;
		}
	}

	/**
	 * Image loads on visible cells are cancelled first because notifyDataChanged rebinds those
	 * cells to possibly different items.
	 */
	private void reloadData() {
		if (tableView != null) {
			cancelImageLoading();

			tableView.notifyDataChanged();
		}
	}

	/**
	 * A new result can hold different objects for the same track, and configureTrackView compares
	 * by identity, so the selection is re-pointed to the matching entity. The old object becomes
	 * deselectingItem; with no match the selection stays null.
	 */
	private void synchronizeSelectionWithQueryResults() {
		MediaItem origSelectedItem = selectedItem;
		setDeselectingItem(origSelectedItem);
		selectedItem = null;

		MediaItem matchedItem = (MediaItem) queryResult.findEntity(origSelectedItem);
		if (matchedItem != null) {
			selectItem(matchedItem, false);
		}
	}

	/**
	 * Cancels any running query, then runs a new one with the shared descriptor and shows the
	 * progress bar.
	 */
	private void restartLibraryQuery() {
		if (query != null) {
			query.cancel();
			query = null;
		}

		query = new MediaContentQuery();
		query.setListener(this, null);
		query.setQueryDescriptor(queryDescriptor);
		query.setAnimated(false);
		query.execute();

		progressBar.show();
	}

	private void restartFilteredQuery() {
		if (query != null) {
			query.cancel();
			query = null;
		}

		query = new MediaContentQuery();
		query.setListener(this, null);
		query.setQueryDescriptor(queryDescriptor);
		query.setAnimated(true);
		query.execute();
	}

	@Override
	public int getNumberOfRowsForSection(int sectionIndex) {
		// Counts come from whatever result the last finished query delivered.
		return queryResult.getItemCount(sectionIndex);
	}

	@Override
	public int getNumberOfSections() {
		return queryResult.getSectionCount();
	}

	/**
	 * A new row is a FrameLayout whose only child, at index 0, is the track view.
	 * cancelImageLoading relies on that layout. For spacing, with 3 entities numberOfRows drops to
	 * 2, so rows 0 and 1 get spacing and row 2 gets none.
	 */
	@Override
	public View getRowView(int sectionIndex, int rowIndex, View convertView, ViewGroup parent) {
		Resources resources = getResources();
		List<MediaEntity> entities = queryResult.getEntitiesInSection(sectionIndex);

		int numberOfRows = entities.size();
		FrameLayout rowContainer;

		if (convertView == null) {
			FragmentActivity activity = getActivity();
			rowContainer = createRowContainer(activity);
			rowContainer.setLayoutParams(new AbsListView.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			View trackView = createTrackView(activity);
			rowContainer.addView(trackView);
		}
		else {
			rowContainer = (FrameLayout) convertView;
		}

		// Rows are always built by the branch above, so child 0 is the track view on both new and
		// recycled containers.
		RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) rowContainer
		        .getChildAt(0);
		trackView.onRecycle();
		// rowIndex indexes the entities of this section only.
		configureTrackView(trackView, (MediaItem) entities.get(rowIndex));
		trackView.updateContent();

		// Add separator space to all but the last row.
		rowContainer.setPadding(0, 0, 0, rowIndex < --numberOfRows ? resources
		        .getDimensionPixelSize(DimenIds.rowSpacing) : 0);

		return rowContainer;
	}

	private FrameLayout createRowContainer(Context context) {
		return new FrameLayout(context);
	}

	private RealTimesFeaturedTrackView createTrackView(Context context) {
		RealTimesFeaturedTrackView trackView = new RealTimesFeaturedTrackView(context);
		trackView.setClickable(true);
		trackView.setOnClickHandler(this);
		trackView.setSelectable(true);
		trackView.setTouchable(true);
		trackView.setBackgroundColor(Color.WHITE);
		return trackView;
	}

	/**
	 * Only FrameLayout rows carry a track view at child 0. Other views are ignored.
	 */
	private void cancelImageLoading(View view) {
		if (view instanceof FrameLayout) {
			RealTimesFeaturedTrackView rttView = (RealTimesFeaturedTrackView) ((FrameLayout) view)
			        .getChildAt(0);
			rttView.onComplete();
		}
	}

	/**
	 * Selected row precedence: playing if the player reports playing, otherwise preparing while
	 * loading with a player present, otherwise paused. Example: tapping a new row sets loading, so
	 * it shows preparing until PLAYING arrives. Item comparisons are by object identity.
	 */
	private void configureTrackView(RealTimesFeaturedTrackView trackView, MediaItem item) {
		trackView.setShowPremiumBadge(false);

		if (item == selectedItem) {
			if (previewPlayer != null && previewPlayer.isPlaying()) {
				trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
			}
			else if (previewPlayer != null && loading) {
				trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
			}
			else {
				trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
			}
		}
		else if (deselectingItem != null && item == deselectingItem) {
			trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);
			deselectingItem = null;
		}
		else {
			trackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
		}

		trackView.setDevice(queryDescriptor.getDevice());
		trackView.setDeviceTypeMask(queryDescriptor.getFieldMask());
		trackView.setMediaEntity(item);
		trackView.setHero(false);
		trackView.setEnabled(true);
		trackView.setTouchable(true);
		trackView.setSelectable(true);
		trackView.setSelected(selectedItem == item);
	}

	private void setDeselectingItem(MediaItem item) {
		deselectingItem = item;
	}

	/**
	 * One row type and one header type, so the TableView may recycle any row or header for any
	 * other.
	 */
	@Override
	public int getRowViewType(int sectionIndex, int rowIndex) {
		return 0;
	}

	@Override
	public int getRowViewTypeCount() {
		return 1;
	}

	@Override
	public int getSectionHeaderViewType(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasHeaderForSection(int sectionIndex) {
		// Every section gets a header whenever the result has any content.
		return !queryResult.isEmpty();
	}

	@Override
	public View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
		Section section = queryResult.getSection(sectionIndex);

		TextView headerView = null;

		if (convertView == null) {
			headerView = createSectionHeaderView(getActivity(), parent);
		}
		else {
			headerView = (TextView) convertView;
		}

		setSectionTitle(headerView, section);

		return headerView;
	}

	private TextView createSectionHeaderView(Context context, ViewGroup parent) {
		TextView headerView = (TextView) LayoutInflater.from(context).inflate(
		        LayoutIds.sectionHeaderView, parent, false);
		return headerView;
	}

	private void setSectionTitle(TextView header, Section section) {
		header.setText(section.getHeaderTitle());
	}

	@Override
	public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
		// No section index is offered.
		return null;
	}

	@Override
	public void onClick(View v) {
		if (backButton == v) {
			onBackKeyPressed();
		}
	}

	@Override
	public boolean onBackKeyPressed() {
		tearDown();

		selectionListener.onItemSelected(null);

		return true;
	}

	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}

	/**
	 * Requires network per isPreviewAllowed. Event 0 chooses the item; event 3 selects it with
	 * preview or toggles the current one. Example: with row A playing, event 3 on row B marks A as
	 * deselecting, selects B and loads it, and PreviewLoadTask stops A's audio first.
	 */
	@Override
	public void onClick(View v, int event) {
		if (!isPreviewAllowed()) {
			showPreviewAlert();
			return;
		}

		RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView) v;
		MediaItem item = (MediaItem) trackView.getMediaEntity();

		activeTrackView = trackView;

		switch (event) {
		case 0:
			chooseItem(item);
			break;

		case 3:
			if (selectedItem != item) {
				if (selectedItem != null) {
					setDeselectingItem(selectedItem);
				}

				selectItem(item, true);
			}
			else {
				togglePreview();
			}

			reloadData();
			break;
		}
	}

	/**
	 * Returns at once while an alert is already up.
	 */
	private void showPreviewAlert() {
		if (alertShowing) {
			return;
		}

		Resources resources = getResources();
		String title = resources.getString(ResourceIds2.previewAlertTitle);
		String message = resources.getString(ResourceIds2.previewAlertMessage);
		String buttonLabel = resources.getString(ResourceIds2.previewAlertButton);

		alertShowing = true;
		OptionDialogController.showWithOneButton(title, message, buttonLabel,
		        new PresentationCompletionHandler() {
			        @Override
			        public void viewControllerDidFinishPresentation(ViewController controller,
			                int action) {
				        alertShowing = false;
			        }
		        });
	}

	@Override
	public void onStateChanged(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState state) {
		// Only PLAYING is handled here; the paused state is set by pausePreview and the failure
		// paths instead.
		switch (state) {
		case PLAYING:
			loading = false;

			if (activeTrackView != null) {
				activeTrackView
				        .setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
			}

			reloadData();
			break;

		default:
			// Ignore.
		}
	}

	@Override
	public void onError(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError error) {
		// Each listed error shows the same player dialog; dismissing it releases the player, so
		// the next preview builds a new one.
		switch (error) {
		case ITEM_TO_PREVIEW_NOT_SET:
		case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
		case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
		case MEDIA_FORMAT_ERROR:
		case WRONG_MIME_TYPE:
		case MEDIA_CODEC_IO_ERROR:
		case MEDIA_CODEC_INIT_ERROR:
		case UNSPECIFIED_ERROR:
			showPlayerError(ResourceIds2.playerErrorMessage);
			break;

		default:
			break;
		}
	}

	/**
	 * Does nothing once the controller is detached from its activity.
	 */
	private void showPlayerError(int resource) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Resources resources = activity.getResources();
		OptionDialogController.showFromActivity(activity, resources
		        .getString(ResourceIds2.playerErrorTitle), resources.getString(resource),
		        resources.getString(ResourceIds2.playerErrorButton),
		        new PresentationCompletionHandler() {
			        @Override
			        public void viewControllerDidFinishPresentation(ViewController controller,
			                int action) {
				        releasePlayer();
			        }
		        });
	}

	@Override
	public void mediaContentQueryWillBegin(MediaContentQuery query) {
	}

	@Override
	public void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result,
	        Exception error) {
		queryResult = result;

		if (selectedItem != null) {
			synchronizeSelectionWithQueryResults();
		}

		reloadData();

		progressBar.hide();
	}

	@Override
	public void handleNotification(String notificationName, Object notifier,
	        Object notificationData) {
		// Disconnect work runs on the UI thread: the player is released, the selected row animates
		// as deselecting, rows rebind and the preview alert appears; selectedItem itself is kept.
		if (notificationName.equals("com.altarel.nm.didDisconnect")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					releasePlayer();

					if (selectedItem != null) {
						setDeselectingItem(selectedItem);
					}

					reloadData();

					showPreviewAlert();
				}
			});
		}
		else if (notificationName.equals("app.suspending")) {
			// Releases directly on the notifying thread, blocking it for up to 500 ms.
			releasePlayer();
		}
		else if (notificationName == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
			// Forwarded to the UI thread, where the device check decides whether to requery.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onMediaLibraryDidChangeNotification((MediaLibraryNotification<MediaObject>) notifier);
				}
			});
		}
	}
}
