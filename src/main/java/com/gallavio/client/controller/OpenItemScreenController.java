/*
 * Drives a screen that shows one item of a playback held by an item player, keeping the item's
 * record and its name, size and date in step with the player and the source's table. The
 * constructor subscribes to six bus message types. Because runOnSeparateThread returns true,
 * receiveMessage runs off the UI thread and is synchronized; it turns metadata, download, upload,
 * connectivity and player-status messages into UI refreshes, item-view updates or deletion
 * handling. setSource supplies the player and table, initWithController builds the helpers from
 * whatever source is set at that moment, and setScreen(screen) attaches the screen and triggers
 * refreshUi. Each refreshUi restarts a timer whose task hides the action bar after six seconds.
 */
package com.gallavio.client.controller;

import android.content.Context;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.DownloadTaskMessage;
import com.gallavio.client.engine.ItemTaskMessage;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.BusMessage;

import analytics.AnalyticsManager;

import app.bus.MessageBus;
import app.bus.MessageHandler;

import app.analytics.EventExtras;

import app.display.ScreenNavigator;

import app.family.FamilyPlugin;

import app.localization.MessageResolver;

import app.mediametadata.MediaMetadataUtils;

import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;

import app.plugins.SyncSource;

import app.share.ShareBuilder;

import tracking.AnalyticsParams;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A screen controller that shows information about a single file
 */
public abstract class OpenItemScreenController implements MessageHandler, OpenItemScreen.Callback {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG_LOG = "OpenItemScreenController";

    protected Configuration configuration;
    protected OpenItemScreen screen;
    protected SyncSource source;
    protected Controller controller;
    protected Customization customization;
    protected MessageResolver localizer;
    protected ScreenNavigator dialogManager;
    private Table table;

    /**
     * Record shown on the screen; replaced by loadItemFields, reloadItemFromTable and
     * refreshCurrentItem, and refreshUi leaves the screen untouched while it is null.
     */
    protected Record item;
    /**
     * Name, size and modification date copied from item by loadItemFields; reloadItemFromTable
     * sets all three to null when the item is not found or reading it throws.
     */
    protected String itemName;
    protected Long itemSize;
    protected Long itemModificationDate;
    protected ItemPlayer itemPlayer;
    /**
     * Set to true by a status-2 player message and never reset here, after which
     * shouldPassToNextMusic always returns true.
     */
    private boolean finishedPlaying;
    /**
     * Set by moveTo and restartPlayback while the player status is 1; while set, a status -2
     * message is ignored, and any other status for this source clears it.
     */
    private boolean stickyPrepare = false;

    private InfoBarController uiHelper;

    private AddToLabelHandler labelHelper;
    private BaseQueryResultProvider labelManager;
    private RemoveFromLabelHandler labelAssigner;
    private SaveItemsHandler offlineHelper;

    /**
     * Only one hide timer exists at a time: restartHideTimer cancels the old one before creating
     * another, and destroyScreen cancels it.
     */
    private Timer timer;
    /**
     * Created on the first addPendingTask call and dropped when setScreen(null) detaches the
     * screen.
     */
    private Vector<Runnable> pendingTasks;

    /**
     * Registers this controller on the shared bus for every message type that receiveMessage
     * handles.
     */
    public OpenItemScreenController() {
        this.finishedPlaying = false;

        MessageBus.getInstance().addHandler(MetadataBusMessage.class, this);
        MessageBus.getInstance().addHandler(MetadataMultipleOperationsBusMessage.class, this);
        MessageBus.getInstance().addHandler(DownloadTaskMessage.class, this);
        MessageBus.getInstance().addHandler(UploadTaskMessage.class, this);
        MessageBus.getInstance().addHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
        MessageBus.getInstance().addHandler(ConnectivityChangeMessage.class, this);
    }

    /**
     * Stays -1 until a status -2, 1 or 2 message records the current item's id;
     * prepareMusicPlayback treats -1 as "no id recorded yet".
     */
    private long currentItemId = -1;

    /**
     * The player and table come from the source, so with a null source both keep their previous
     * values.
     */
    public void setSource(SyncSource source) {
        this.source = source;
        if (source != null) {
            itemPlayer = source.getItemPlayer();
            setTable(source.getTable());
        }
    }

    /**
     * Asks the controller's event bus whether the id exists for this source's id.
     */
    private boolean isItemInLibrary(Long itemId) {
        return Controller.getInstance().getEventBus().exists(itemId, source.getId());
    }

    // Stop player and close open item screen
    private void stopPlayerAndClose(boolean hide) {
        // With hide false nothing happens, so the screen stays open after a delete unless the
        // playback held a single item.
        if (hide) {
            if (itemPlayer != null) {
                itemPlayer.pause();
            }
            if (screen != null) {
                screen.close();
            }
        }
    }

    private static String initScreenMessage(boolean fileChangeOnly) {
        return "initScreen firstStartOfScreen=" + fileChangeOnly;
    }

    /**
     * Loads the item fields
     */
    private void loadItemFields () {
        // Needs itemPlayer to be set, since the current location comes from it.
        ItemLocation currentLocation = itemPlayer.getCurrentState();
        // the metadata stored in the current ItemLocation may not be up-to-date,
        // so reload the current item
        currentLocation.reload();

        Record r = currentLocation.getMetadata();
        // When the reloaded location has no metadata, the previous record is kept and its fields
        // are read again.
        if (r != null) {
            item = r;
        }

        // Columns are looked up by name on each call, so the record's layout may differ between
        // sources.
        int modificationIndex = item.indexOf("modification_date");
        int nameIndex = item.indexOf("name");
        int sizeIndex = item.indexOf("size");

        itemModificationDate= item.getLongValue(modificationIndex);
        itemName = item.getString(nameIndex);
        itemSize = item.getLongValue(sizeIndex);
    }

    /**
     * Update the UI when the playback position changes.
     * This may happen in different situations:
     * -this open item screen controller is the same which started the playback for
     * the item in exam and here we have received updates about the current item which is
     * exactly the item in this screen.
     * -this open item screen controller is different from the one which started
     * the playback
     * In both cases we should show information relevant to the current state of
     * the playback.
     * 
     * @param playbackState
     */
    protected abstract void updatePlaybackView(Playback.Position playbackState);

    private static String pastingNextMessage() {
        return "Pasting next item into pager";
    }

    private static String pastingPreviousMessage() {
        return "Pasting previous item into pager";
    }

    private static String noPlaybackMessage() {
        return "No playback set";
    }

    private static String noPlayerMessage() {
        return "No player to query for current item";
    }

    private static String loadItemMessage(Long itemId) {
        return "loadItem with ID " + itemId;
    }

    private static String currentItemChangedMessage() {
        return "Current item has changed, refresh UI";
    }

    private static String unknownItemMessage(Long itemId) {
        return "This id (" + itemId + ") does not correspond to any item";
    }

    private static String itemMetadataErrorMessage() {
        return "Cannot get item meta information";
    }

    private static String loadUiBeginMessage() {
        return "loadUI begin";
    }

    private String representationMessage() {
        return "Showing representation of item named " + itemName;
    }

    private String describeCurrentItem() {
        return getCurrentItem().toString();
    }

    private static String loadUiEndMessage() {
        return "loadUI end";
    }

    private static String moveToMessage(int pos) {
        return "moveTo " + pos;
    }

    private static String lookingAheadMessage() {
        return "Looking ahead for pasting";
    }

    private static String createScreenMessage() {
        return "onCreateScreen";
    }

    /**
     * Builds the analytics extras from the current record: its media category and its normalized
     * origin.
     */
    private AnalyticsParams buildAnalyticsExtras() {
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ITEM, MediaMetadataUtils.getMediaCategory(getItem()));
        params.put(ExtraKey.CLOUD, EventExtras.helper.normalizeCloud(MediaMetadataUtils.getOrigin(getItem())));
        return params;
    }

    private static String destroyScreenMessage() {
        return "onDestroyScreen";
    }

    private String playerStatusMessage() {
        return "Player status is " + itemPlayer.getStatus() + ", quitting the player";
    }

    private boolean shouldPassToNextMusic() {
        // Example: finishedPlaying false and the position after the current one being the first
        // returns false, so restartPlayback does not skip.
        boolean result = finishedPlaying || !getPlaybackState().next().isFirst();
        Logger.debugWith(TAG_LOG, () -> keepPassingMessage(result));
        return result;
    }

    private static String receiveMessageLog(BusMessage message) {
        return "receiveMessage " + message.toString();
    }

    private static String metadataChangedMessage() {
        return "Metadata table modification detected, updating UI counters";
    }

    /**
     * Helper to play Music
     */
    private void prepareMusicPlayback() {
        // Pauses first, then picks one of three branches: a movie, any other item with cloud
        // enabled, or an error plus a table reload.
        itemPlayer.pause();

        FeatureFlags features = PlatformLocator.getFeatures();

        // The codec is read from the "trackCodec" column; only the value "alac" makes isPlayable
        // false below.
        String codec = item.getString(item.indexOf("trackCodec"));

        if (MediaMetadataUtils.isMovie(item)) {
            boolean isPlayable = !"alac".equals(codec);

            // Example: no id recorded yet (currentItemId -1) and codec "alac" shows the
            // compatible-player message instead of skipping ahead.
            if (currentItemId == -1 && !isPlayable) {
                DialogHelper dialogHelper = new DialogHelper(dialogManager, controller);
                dialogHelper.showMessage(
                        screen,
                        localizer.getString("open_item_music_compatible_player"));
            } else if (itemPlayer != null) {
                dialogManager.showError(screen, localizer.getString("open_item_music_cannot_play"));
                // Status is reset to 0 before restartPlayback, which skips to the next item when
                // shouldPassToNextMusic allows it.
                itemPlayer.setStatusOnly(0);
                restartPlayback();
            } else {
                Logger.errorWith(TAG_LOG, () -> severeFailureMessage());
                // player failed and we do not have any player: the screen cannot be used
                // anymore. Close it.
                screen.close();
            }
        } else if (features.isCloudEnabled()) {
            // The item's location is checked against the platform's item filter to decide whether
            // its source is allowed.
            ItemLocation location =
                    new ItemLocation((Long)item.getId(), source);
            boolean isOnAllowedSource = PlatformLocator.getItemFilter().accept(location);
            boolean isPlayable =
                    !"alac".equals(codec);

            // An unplayable first item or a source rejected by the filter offers the player
            // download, but only when the item is not already in the library.
            if ((currentItemId == -1 && !isPlayable) || !isOnAllowedSource) {
                itemPlayer.pause();
                if (!isCurrentItemInLibrary()) {
                    showDownloadPlayerDialog();
                }
            } else if (itemPlayer != null) {
                dialogManager.showError(screen, localizer.getString("open_item_music_cannot_play"));
                itemPlayer.setStatusOnly(0);
                restartPlayback();
            } else {
                Logger.errorWith(TAG_LOG, () -> severeFailureCloseMessage());
                // player failed and we do not have any player: the screen cannot be used
                // anymore. Close it.
                screen.close();
            }
        } else {
            // Message player cannot play item
            dialogManager.showError(screen, localizer.getString("open_item_music_cannot_play"));
            // Reloads the record so the screen reflects the table after the error is shown.
            reloadItemFromTable();
        }
    }

    private TimerTask createHideTask() {
        // Returns null for items that isPlayable rejects, so restartHideTimer schedules no hide
        // task for them.
        return isPlayable()
               ? new TimerTask() {
                        @Override
                        public void run() {
                            onHideTimeout();
                        }
                }
               : null;
    }

    private static String downloadBeginsMessage(DownloadTaskMessage downloadMessage) {
        return "Item download begins for " + downloadMessage.getFullName();
    }

    private void showDownloadPlayerDialog() {
        // Only the download choice has an action (onDownloadPlayerConfirmed); the cancel choice
        // passes null.
        dialogManager.showMultiChoiceDialog(
                screen, localizer.getString("open_item_music_download_player"),
                () -> onDownloadPlayerConfirmed(),
                localizer.getString("dialog_download"), null,
                localizer.getString("dialog_cancel"), -1L
        );
    }

    private static String downloadFailedMessage(DownloadTaskMessage downloadMessage) {
        return "Item download failed for " + downloadMessage.getFullName();
    }

    private static String downloadSucceededMessage(DownloadTaskMessage downloadMessage) {
        return "Item download succeeded for " + downloadMessage.getFullName();
    }

    private static String playingAfterDownloadMessage() {
        return "Playing item after download";
    }

    private static String uploadBeginsMessage() {
        return "Item upload begins";
    }

    private static String uploadFailedMessage() {
        return "Item upload failed";
    }

    private static String uploadSucceededMessage() {
        return "Item upload succeeded";
    }

    private static String playerStatusChangedMessage(ItemPlayer.ItemPlayerStatusChangeMessage msg) {
        return "Status of player changed " + msg;
    }

    private Playback getPlayback() {
        // Null when no player is set; callers such as getPlaybackState and updatePlaybackState
        // check for it.
        return (itemPlayer != null) ? itemPlayer.getPlayback() : null;
    }

    @Override
    public boolean runOnSeparateThread() {
        // Bus messages are delivered off the UI thread; receiveMessage and the other synchronized
        // methods share this object's lock.
        return true;
    }

    private static String screenNullMessage() {
        return "Screen is null, not changing button layout";
    }

    private static String stickyPrepareMessage() {
        return "Sticky prepare, ignore stop";
    }

    private static String prepareErrorMessage() {
        return "There must have been an error while preparing, show alert message";
    }

    public boolean isCurrentItemInLibrary() {
        // EMPTY stands for "no current item", which counts as not in the library.
        ItemLocation item = getCurrentItem();
        if (item != ItemLocation.EMPTY) {
            return isItemInLibrary(item.getId());
        } else {
            return false;
        }
    }

    /**
     * Retrieves the current item again from the table of the current item's source
     */
    protected void refreshCurrentItem() {
        // Looks the record up by id in the table of the item's own source, which may differ from
        // this controller's table.
        ItemLocation currentItem = getCurrentItem();
        item = MediaMetadataUtils.findItemByKey(currentItem.getId(),
                currentItem.getItemSource().getTable());
    }

    public boolean hasValidItem() {
        // False when there is no record or the record is marked deleted.
        return (item != null) && !MediaMetadataUtils.isDeleted(item);
    }

    /**
     * Queries the Table available from the source and re-reads its contents
     * into the current item variable, and checks for changes.
     * If changes are found rebuild the UI.
     */
    protected void reloadItemFromTable() {
        // Reads the current id, queries that one record through a filtered change query, and swaps
        // in the new record only when it differs.
        ItemLocation currentLocation = itemPlayer.getCurrentState();
        Long itemId = currentLocation.getId();
        Logger.debugWith(TAG_LOG, () -> loadItemMessage(itemId));

        Cursor2 result = null;
        try {
            Table table = itemPlayer.getCurrentState().getItemSource().getTable();
            // The table is opened before querying; the cursor is closed in finally whether or not
            // the query succeeds.
            table.open();
            result = table.queryFiltered(table.newChangeFor(itemId));
            if (result.hasMoreElements()) {
                Record newItem = result.nextElement();
                // The source's content resolver, if any, is told about the fresh record before it
                // is compared with the current one.
                TableObserver resolver = source.getContentResolver();
                if (resolver != null) {
                    resolver.onTupleChanged(newItem, source.getTable());
                }
                // refreshUi runs only on an actual change, so an identical record causes no
                // redraw.
                if (isItemChanged(newItem, item)) {
                    Logger.traceWith(TAG_LOG, () -> currentItemChangedMessage());
                    item = newItem;
                    refreshUi();
                }
            } else {
                // No row for the id: the cached name, size and date are cleared but item itself is
                // kept.
                Logger.info(TAG_LOG, () -> unknownItemMessage(itemId));
                itemModificationDate = null;
                itemName = null;
                itemSize = null;
            }
        } catch (Exception ex) {
            // Any failure while reading is logged and treated like a missing item.
            Logger.errorWithCause(TAG_LOG, () -> itemMetadataErrorMessage(), ex);
            itemModificationDate = null;
            itemName = null;
            itemSize = null;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    protected boolean isPlaybackRemote() {
        // Needs a playback with a current item; the result depends on whether that item's source
        // is syncable.
        return getPlayback().getCurrentItem().getItemSource().isSyncable();
    }

    private boolean isItemChanged(Record newItem, Record currentItem) {
        // Two records count as changed when MediaMetadataUtils does not see them as the same media
        // item.
        return !MediaMetadataUtils.isSameMediaItem(newItem, currentItem);
    }

    /**
     * Load the UI inside this screen showing the item associated to the
     * current item.
     */
    public synchronized void refreshUi() {
        // Redraws only with both a screen and a record; the hide timer is restarted in every case.
        Logger.traceWith(TAG_LOG, () -> loadUiBeginMessage());
        if (screen != null && item != null) {
            loadItemFields();

            Logger.debugWith(TAG_LOG, () -> representationMessage());
            Logger.debugWith(TAG_LOG, () -> describeCurrentItem());

            ItemLocation currentItem = getCurrentItem();
            // Play controls are shown for the player's status only when the current item has a
            // location; otherwise they are hidden.
            if (currentItem.getLocation().getLocation() != null) {
                int status = itemPlayer.getStatus();
                showPlayControl2(status);
            } else {
                hidePlayControl2();
            }

            // The playback view, item view and info are updated after loadItemFields so they see
            // the freshly read record.
            updatePlaybackView(getPlaybackState());

            updateItemView();

            showItemInfo(item);
        }

        restartHideTimer();

        Logger.traceWith(TAG_LOG, () -> loadUiEndMessage());
    }

    protected boolean hasPlaybackProgress() {
        // Needs a playback and a position; true once the position time is above zero.
        return getPlayback().getPosition().getTimeMs() > 0L;
    }

    private static String timerCreatingMessage() {
        return "Creating timer for displaying neater open item and hiding action bar";
    }

    private static String schedulingErrorMessage() {
        return "Error scheduling task";
    }

    private void onOperationFinished(boolean refresh) {
        // The location is reloaded before the item is read again from its table, so listeners see fresh metadata.
        if (refresh) {
            getCurrentItem().reload();
            reloadItemFromTable();
        }
    }

    private void hideDownloadIcon() {
        // update icon if necessary
        if (screen != null) {
            // Used as the save-offline progress callback to hide the download icon.
            screen.setDownloadIconVisibile(false);
        }
    }

    protected abstract boolean isZoomable();

    protected abstract void showItemInfo(Record item);

    /**
     * Moves to the items in the given position.
     * @param i the new position
     */
    public synchronized void moveTo(int i) {
        // Moves the player to index i; a positive index while the status is 1 sets stickyPrepare
        // so the status -2 seen during the move is ignored.
        Logger.traceWith(TAG_LOG, () -> moveToMessage(i));
        // as some time is necessary to start up the prepareing,
        // but when user press middle position then move left,
        // you want to mutex with prepareing
        if (i > 0 && itemPlayer.getStatus() == 1) { // remote playing music
            stickyPrepare = true;
        }
        Logger.debugWith(TAG_LOG, () -> lookingAheadMessage());
        itemPlayer.seekToIndex(i);
    }

    /**
     * Helper to restart playback with next item
     */
    public synchronized void restartPlayback() {
        // Same guard as in moveTo: a status-1 player marks the coming prepare as sticky before any
        // skip.
        if (itemPlayer.getStatus() == 1) { // remote playing music
            stickyPrepare = true;
        }

        if (shouldPassToNextMusic()) {
            itemPlayer.skipToNext();
        }
    }

    public boolean isPlayerPaused() {
        // Status 2 is the value getPlayControlType maps to control type 4.
        return itemPlayer != null && itemPlayer.getStatus() == 2;
    }

    public void attachScreen() {
        // Hands the screen to the player so it can route its messages to it; does nothing without
        // a player.
        Logger.debugWith(TAG_LOG, () -> createScreenMessage());
        if (itemPlayer != null) {
            itemPlayer.handlesMessage(screen);
        }
    }

    public boolean isPlayerPlaying() {
        // Status 1 is the value the comments in this class call remote playing.
        return (itemPlayer != null) && (itemPlayer.getStatus() == 1);
    }

    /**
     * Called when the Screen is left
     */
    public void destroyScreen() {
        Logger.traceWith(TAG_LOG, () -> destroyScreenMessage());
        // The player is told the screen is left before the timer is cancelled and the screen
        // detached.
        if (itemPlayer != null) {
            Logger.debugWith(TAG_LOG, () -> playerStatusMessage());
            itemPlayer.onScreenLeft(screen);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Detaching also clears the UI helper and drops pending tasks.
        setScreen(null);
        if (uiHelper != null) {
            uiHelper.resetState();
        }
    }

    public void reloadItem() {
        // Updates the download icon first, then rereads the record and redraws if it changed.
        updateDownloadIcon();
        reloadItemFromTable();
    }

    protected void onItemDeleted(Object key) {
        // Needs a screen; receiveMessage only calls this after checking that the screen is set.
        screen.onFileDeleted();
    }

    public void addPendingTask(Runnable task) {
        // The task list is created lazily and is not shared after setScreen(null) replaces it with
        // null.
        if (pendingTasks == null) {
            pendingTasks = new Vector<>();
        }
        pendingTasks.add(task);
    }

    public synchronized void startPlayback() {
        itemPlayer.startPlaying();
    }

    public void removeFromLabelAndClose() {
        // Acts only with a connection and a label for the item; the screen closes right after the
        // removal is started.
        if (hasConnection() && labelManager.getItemLabel() != null) {
            Vector<Long> items = new Vector<Long>(1);
            items.add(getItemId());
            labelAssigner.removeItemsFromLabel(items, labelManager.getItemLabel(), screen);
            screen.close();
        }
    }

    public void trackEvent(Event event, AnalyticsParams params) {
        // Sends the event to the global analytics monitor.
        AnalyticsManager.monitor.track(event, params);
    }

    public synchronized void restartHideTimer() {
        // cancel eventually running timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        Logger.debugWith(TAG_LOG, () -> timerCreatingMessage());
        timer = new Timer();
        TimerTask hideTask = createHideTask();
        if (hideTask != null) {
            try {
                // The hide task fires after 6000 ms, that is six seconds; scheduling on a
                // cancelled timer throws IllegalStateException, which is logged.
                timer.schedule(hideTask, 6000);
            } catch (IllegalStateException ex) {
                Logger.errorWithCause(TAG_LOG, () -> schedulingErrorMessage(), ex);
            }
        }
    }

    public boolean isLabelShared() {
        // False when the item has no label.
        Label label = labelManager.getItemLabel();
        return label != null && label.haveBeenShared();
    }

    /**
     * force decides whether the current item is reloaded and read again from its table after the
     * operation.
     */
    protected void saveItemOffline(boolean finishWhenCompleted, boolean force) {
        // Without a connection nothing is saved and no callback runs.
        if (hasConnection()) {
            Vector items = new Vector();
            items.addElement(getCurrentItem().getId());
            // The two callbacks hide the download icon and then, if force is true, reload the
            // current item.
            offlineHelper.confirmAndDownload(
                    items
                  , finishWhenCompleted
                  , screen
                  , () -> hideDownloadIcon()
                  , () -> onOperationFinished(force)
                  , false
                  , false);
        }
    }

    /**
     * Stop the playback in the default catcher. This method should be called
     * when the screen is going to be closed and the image catcher has to stop.
     */
    public synchronized void stopPlayback() {
        // Only pauses the player; the screen and timer are left as they are.
        itemPlayer.pause();
    }

    /**
     * Run the tasks that are pending.
     * Use this method when there are tasks that are to be run necessarily on the UI thread and
     * the screen initialization gets into deadlock.
     * This method should be called from the UI thread to ensure synchronization with other UI
     * activities.
     */
    public void runPendingTasks() {
        // Runs a copy of the list so tasks can be removed while iterating; tasks added during the
        // loop wait for the next call, and a task that throws leaves itself and later tasks in the
        // list.
        Vector<Runnable> tasks = pendingTasks;
        if (tasks != null) {
            // iterate over a copy, the tasks are removed while running
            for (Runnable task : new Vector<>(tasks)) {
                task.run();
                tasks.remove(task);
            }
        }
    }

    public void shareItem() {
        // Tracks the share event before building the share request.
        AnalyticsParams params = buildAnalyticsExtras();
        trackEvent(Event.SHARE, params);

        // The screen object must itself be an Android Context, otherwise this cast throws
        // ClassCastException.
        Context context = (Context) this.screen;

        ShareBuilder.create(context, controller)
                .withItems(Collections.singletonList(getItemId()), source)
                .subscribe();
    }

    public void removeItemFromLabel() {
        // Only with a connection; the label id falls back to -1 when the item has no label.
        if (hasConnection()) {
            Vector<Long> items = new Vector<Long>(1);
            items.add(getItemId());
            Label label = getLabel();
            labelHelper.startAddTask(items, screen, label != null ? label.getId() : -1L);
        }
    }

    public void initWithController(Controller controller) {
        // Pulls configuration, customization, dialog manager and localizer from the controller,
        // then builds the helpers with the current source.
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.dialogManager = controller.getConnectionProvider();
        this.localizer = controller.getStorage();

        this.setUiHelper(new InfoBarController(source, controller));
        this.labelHelper = new AddToLabelHandler(source, controller, localizer);
        this.labelAssigner = new RemoveFromLabelHandler(source);
        this.offlineHelper = new SaveItemsHandler(source, controller);
    }

    public void resumeScreen() {
        // Reattaches the screen to the player, then redraws.
        itemPlayer.handlesMessage(getScreen());
        refreshUi();
    }

    protected void updateItemView() {
        // The item view is refreshed only while a screen is attached.
        if (screen != null) {
            getUiHelper().updateState(item, screen.getUiScreen());
        }
    }

    protected void setUiHelper(InfoBarController uiHelper) {
        this.uiHelper = uiHelper;
    }

    public boolean deleteItem() {
        // Tracks the delete event, then returns whether the delete prompt was shown.
        trackEvent(Event.DELETE, buildAnalyticsExtras());
        return confirmDeleteItem();
    }

    public void setLabelManager(BaseQueryResultProvider labelManager) {
        this.labelManager = labelManager;
    }

    /**
     * Delete current item
     */
    protected boolean confirmDeleteItem() {
        // Items of a non-syncable source can be deleted offline; syncable ones need a connection.
        if (!getCurrentItem().getItemSource().isSyncable() || hasConnection()) {
            
            final Vector itemsToDelete = new Vector();
            itemsToDelete.addElement(getCurrentItem().getId());

            boolean wholeFolder = false;
            // When the playback holds one item, deleting it leaves nothing to show, so the screen
            // is closed after deletion.
            if (getPlayback().size() == 1) {
                wholeFolder = true;
            }

            boolean closeAfterDelete = wholeFolder;
            new DeleteDialogController(itemsToDelete, source, screen, controller)
                    .runDeletePrompt(() -> stopPlayerAndClose(closeAfterDelete));
            return true;
        }
        return false;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public void setScreen(OpenItemScreen screen) {
        // Setting null tears down helper and tasks; setting a screen wires the helper listener,
        // attaches the player, sets zoom and redraws.
        this.screen = screen;
        if (screen == null) {
            setUiHelper(null);
            pendingTasks = null;
        } else {
            getUiHelper().setListener(this.screen);
            attachScreen();
            screen.setImageZoomable(isZoomable());
            refreshUi();
        }
    }

    public void saveToDevice() {
        AnalyticsParams params = buildAnalyticsExtras();
        trackEvent(Event.SAVE_TO_DEVICE, params);

        // Items of a non-syncable source finish when completed; no reload follows the save.
        saveItemOffline(!source.isSyncable(), false);
    }

    public void updatePlayback(Cursor2 playback) {
        // Builds a playback from the cursor and decides whether to hand it to the player.
        Playback mediaPlayback = PlatformLocator.createPlayback(playback, source);

        Long itemId = mediaPlayback.getCurrentItem().getId();

        // The new playback is set unless the player is paused (status 2) on the same item id;
        // example: paused on id 7 with the new playback at 7 keeps the old one.
        boolean setPlayback = itemPlayer != null && (
                (itemPlayer.getPlayback() == null)
                || itemPlayer.getCurrentState().getId() == null
                || (itemPlayer.getStatus() != 2)
                || ((itemPlayer.getStatus() == 2)
                && !itemPlayer.getCurrentState().getId().equals(itemId))
        );

        if (setPlayback) {
            itemPlayer.setPlayback(mediaPlayback);
            ItemPlayer.ItemPlayerPlaybackChanged msg = itemPlayer.new ItemPlayerPlaybackChanged(mediaPlayback);
            // Other listeners learn about the new playback through the bus.
            MessageBus.getInstance().post(msg);
        }
    }

    @Override
    public synchronized void receiveMessage(BusMessage m) {
        // Dispatches on the message's class; each branch handles one of the types registered in
        // the constructor.
        Logger.traceWith(TAG_LOG, () -> receiveMessageLog(m));

        if (m instanceof ConnectivityChangeMessage) {
            FeatureFlags features = PlatformLocator.getFeatures();
            // Connectivity changes matter only when cloud or collage features are enabled.
            if (features.isCloudEnabled() || features.isCollageEnabled()) {
                updateItemView();
            }
        } else if (m instanceof MetadataMultipleOperationsBusMessage) {
            // breakdown the message into multiple once and send them again
            MetadataMultipleOperationsBusMessage message = (MetadataMultipleOperationsBusMessage) m;
            // Each contained message goes through this method again; the lock is reentrant, so the
            // nested calls do not block.
            for(MetadataBusMessage msg : message.getMessages()) {
                receiveMessage(msg);
            }
        } else if (m instanceof MetadataBusMessage) {
            // Metadata is ignored with no screen attached.
            if (screen == null) {
                // ignore message if screen is not visible
                return;
            }
                                                
            MetadataBusMessage message = (MetadataBusMessage) m;
            // The origin name is worked out only for logging at level 2.
            if (Logger.isLoggable(2)) {
                String originName = null; 
                if (source != null) {
                    if (message.getSource() == source) {
                        originName = source.getUri();
                    } else if (message.getSource() instanceof FamilyPlugin) {
                        originName = ((FamilyPlugin)message.getSource()).getName();
                    }
                } else {
                    if (message.getSource() instanceof FamilyPlugin) {
                        originName = ((FamilyPlugin)message.getSource()).getName();
                    }
                }
                Logger.debug(TAG_LOG, "Detected metadata message about source " + originName);
            }

            // For a FamilyPlugin source only operation 2 is handled, as a deletion of the
            // message's key.
            if (message.getSource() instanceof FamilyPlugin) {
                switch (message.getOperationType()) {
                    case 2: {
                        onItemDeleted(message.getKey());
                    }
                }
            } else if (message.getSource() == source) {
                // For this source, operations 0 and 2 are only logged; operation 1 checks whether
                // the updated row is marked deleted.
                switch (message.getOperationType()) {
                    case 0:
                    case 2:
                        if(Logger.isLoggable(3))
                            Logger.traceWith(TAG_LOG, () -> metadataChangedMessage());
                        break;
                    case 1:
                        Record currentUpdateRow = message.getRow();
                        if (TupleUtils.isDeleted(currentUpdateRow)) {
                            onItemDeleted(currentUpdateRow.getId());
                        }
                        break;
                }
            }
        } else if (m instanceof DownloadTaskMessage) {
            DownloadTaskMessage downloadMessage = (DownloadTaskMessage) m;
            // consider only the download for the current item
            if (!isDownloadForCurrentItem(downloadMessage)) {
                return;
            } else {
                switch (downloadMessage.getType()) {
                    case 0:
                    case 2:
                        Logger.info(TAG_LOG, () -> downloadBeginsMessage(downloadMessage));
                        updateItemView();
                        break;
                    case 3:
                        // Type 3 ends the download: infected or failed shows the remote state and
                        // play control for status -2, otherwise the record is refreshed.
                        if (downloadMessage.isInfected() || downloadMessage.isFailed()) {
                            Logger.info(TAG_LOG, () -> downloadFailedMessage(downloadMessage));
                            // show the icons saying there is a remote file
                            getUiHelper().showRemoteState();
                            refreshCurrentItem();
                            showPlayControl2(-2);
                        } else {
                            Logger.info(TAG_LOG, () -> downloadSucceededMessage(downloadMessage));
                            refreshCurrentItem();
                            // update the item path with the downloaded file
                            if (item != null) {
                                item.setString(item.indexOf("item_path"),
                                        downloadMessage.getFullName());
                            }
                            // The playback time is reset so the downloaded item starts from the
                            // beginning.
                            if (getPlayback() != null && getPlayback().getPosition() != null) {
                                getPlayback().getPosition().resetTime();
                            }
                            reloadItemFromTable();
                            getUiHelper().update(true, item);
                            Logger.debugWith(TAG_LOG, () -> playingAfterDownloadMessage());
                        }
                        break;
                }
            }
        } else if (m instanceof UploadTaskMessage) {
            ItemTaskMessage uploadMessage = (UploadTaskMessage) m;
            // Matches by identity of the item file with the source's own source and by equal id of
            // the current item.
            if (uploadMessage.getItemFile() == source.getSource() &&
                    uploadMessage.getId().equals(getCurrentItem().getId())) {
                switch (uploadMessage.getType()) {
                    case 0:
                        Logger.info(TAG_LOG, () -> uploadBeginsMessage());
                        updateItemView();
                        break;
                    case 3:
                        // An infected upload shows the default state, any other end resets the
                        // state; the record is refreshed in both cases.
                        if (uploadMessage.isInfected()) {
                            Logger.info(TAG_LOG, () -> uploadFailedMessage());
                            getUiHelper().showDefaultState();
                        } else {
                            Logger.info(TAG_LOG, () -> uploadSucceededMessage());
                            getUiHelper().resetState();
                        }
                        // update the record to get the new information
                        refreshCurrentItem();
                        break;
                }
            }
        } else if(m instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
            final ItemPlayer.ItemPlayerStatusChangeMessage msg = (ItemPlayer.ItemPlayerStatusChangeMessage)m;
            // If this source gave rise to that message.
            if (source == msg.getRefreshablePlugin()) {
                Logger.debugWith(TAG_LOG, () -> playerStatusChangedMessage(msg));
                int status = msg.getNewStatus();
                if (screen == null) {
                    Logger.debugWith(TAG_LOG, () -> screenNullMessage());
                    return;
                } else if (stickyPrepare && status == -2) {
                    // ignore this status while a prepare is pending
                    Logger.debugWith(TAG_LOG, () -> stickyPrepareMessage());
                } else {
                    stickyPrepare = false;
                    // Status 0 redraws and runs prepareMusicPlayback; -2, 1 and 2 redraw and
                    // record the current id; -1 only updates the playback view.
                    switch (status) {
                        case 0:
                            Logger.errorWith(TAG_LOG, () -> prepareErrorMessage());
                            refreshUi();
                            prepareMusicPlayback();
                            break;
                        case -2:
                             refreshUi();
                             // The stored id is kept when the current item has no id.
                             currentItemId = (getCurrentItem().getId() != null)
                                    ? getCurrentItem().getId() : currentItemId;

                             // After status -2, a read-only source with an available media plugin
                             // for the record casts the item from the screen.
                             if (screen != null && source.isReadOnly()
                                     && MediaTypePluginManager.findPluginFor(getItem()).isAvailable()) {
                                 screen.castItem(source, getItem());
                             }
                             break;
                        case 1:
                             refreshUi();
                             currentItemId = (getCurrentItem().getId() != null)
                                    ? getCurrentItem().getId() : currentItemId;
                             break;
                        case -1:
                             // Builds a position from the message's direction on the current
                             // playback and shows it.
                             updatePlaybackView(getPlayback().new Position(msg.getDirection()));
                             break;
                        case 2:
                             refreshUi();
                             currentItemId = (getCurrentItem().getId() != null)
                                    ? getCurrentItem().getId() : currentItemId;
                             // Once status 2 is seen, later restartPlayback calls always skip to
                             // the next item.
                             finishedPlaying = true;
                             break;
                    }
                }
            }
        }            
    }

    /**
     * Shows the next and the previous item of the current playback.
     */
    public void updatePlaybackState(boolean restart) {
        // Shows the positions after and before the current one; logs and does nothing without a
        // playback.
        Logger.traceWith(TAG_LOG, () -> initScreenMessage(restart));
        if (getPlayback() != null) {
            Logger.debugWith(TAG_LOG, () -> pastingNextMessage());
            updatePlaybackView(getPlayback().getPosition().next());
            Logger.debugWith(TAG_LOG, () -> pastingPreviousMessage());
            updatePlaybackView(getPlayback().getPosition().previous());
        } else {
            Logger.info(TAG_LOG, () -> noPlaybackMessage());
        }
    }

    private static String keepPassingMessage(boolean passToNextMusic) {
        return "Should we keep passing to next music? " +  passToNextMusic;
    }

    protected boolean isDownloadForCurrentItem(DownloadTaskMessage downloadMessage) {
        // Same matching rule as for upload messages in receiveMessage.
        return (downloadMessage.getItemFile() == source.getSource()) &&
               downloadMessage.getId().equals(getCurrentItem().getId());
    }

    /**
     * Shows the action bar and restarts the hide countdown.
     */
    public void showActionBar2() {
        // Shows the action bar now and restarts the hide countdown from a separate thread after
        // one second.
        Logger.traceWith(TAG_LOG, () -> showActionBarMessage());
        if (screen != null) {
            screen.showActionBar();

            // restart the countdown after a short delay
            new Thread() {
                private static String waitMessage() {
                    return "waiting one second to catch force persistent change before restart the countdown";
                }

                public void run() {
                    try {
                        Logger.traceWith(TAG_LOG, () -> waitMessage());
                        Thread.sleep(1000);
                        restartHideTimer();
                    } catch (Exception e) { }
                }
            }.start();
        } else {
            Logger.info(TAG_LOG, () -> noScreenActionBarMessage());
        }
    }

    private static String showActionBarMessage() {
        return "showActionBar";
    }

    private static String noScreenActionBarMessage() {
        return "No open-item screen, cannot show action bar";
    }

    private static String severeFailureMessage() {
        return "Severe player failure, closing the screen";
    }

    private static String severeFailureCloseMessage() {
        return "Severe player failure, closing the screen";
    }

    protected void showUnplayableHint() {
        // The hint text is looked up by a key suffixed with the source's label; the play control
        // is hidden with that text.
        String text = localizer.getStringForSuffix("open_item_unplayable", source.getLabel());
        if (null != screen) {
            screen.hidePlayControl(text);
        }
    }

    private void onDownloadPlayerConfirmed() {
        // The download from the player dialog finishes when completed and skips the reload.
        saveItemOffline(true, false);
    }

    public Playback.Position getPlaybackState() {
        // Null when there is no playback.
        return (getPlayback() != null) ? getPlayback().getPosition() : null;
    }

    protected void showPlayControl2(int itemStatus) {
        if (screen != null) {
            Logger.debugWith(TAG_LOG, () -> playControlMessage(itemStatus));
            // The control type comes from getPlayControlType for the given status.
            screen.showPlayControl(this, getPlayControlType(itemStatus));
        }
    }

    private static String playControlMessage(int itemStatus) {
        return "Showing play control for playback status " + itemStatus;
    }

    protected void hidePlayControl2() {
        if (screen != null) {
            // Hides the play control without a text.
            screen.hidePlayControl(null);
        }
    }

    protected InfoBarController getUiHelper() {
        // Recreated on demand because setScreen(null) clears it.
        if (uiHelper == null) {
            uiHelper = new InfoBarController(source, controller);
        }
        return uiHelper;
    }

    public void updateDownloadIcon() {
        // Null from needsDownload leaves the icon unchanged.
        Boolean showDownloadIcon = needsDownload();
        if (showDownloadIcon != null && screen != null) {
            screen.setDownloadIconVisibile(showDownloadIcon);
        }
    }

    public Label getLabel() {
        // Needs setLabelManager to have been called first.
        return labelManager.getItemLabel();
    }

    public void shareItemFromScreen() {
        AnalyticsParams params = buildAnalyticsExtras();
        trackEvent(Event.SHARE, params);

        // Unlike shareItem, this uses the screen's UI screen as context and also asks for a
        // target.
        ShareBuilder.create(screen.getUiScreen(), controller)
                .withItemsAndTarget(Collections.singletonList(getItemId()), source)
                .subscribe();
    }

    public Long getItemId() {
        // Null when the player reports no current location.
        return getCurrentItem() == null ? null : getCurrentItem().getId();
    }

    public BaseQueryResultProvider getLabelManager() {
        return labelManager;
    }

    public ItemLocation getCurrentItem() {
        // Needs itemPlayer; the location is read fresh from the player on each call.
        return itemPlayer.getCurrentState();
    }

    public OpenItemScreen getScreen() {
        return screen;
    }

    public int getPlayControlType(int playbackStatus) {
        // Checked in order: status 1 gives 5, status 2 gives 4, an unsupported format gives 2,
        // remote playback with progress gives 6, anything else 1; example: status 0, supported
        // format, local source gives 1.
        if (playbackStatus == 1) {
            return 5;
        }
        if (playbackStatus == 2) {
            return 4;
        }
        if (!isFormatSupported()) {
            return 2;
        }
        if (isPlaybackRemote() && hasPlaybackProgress()) {
            return 6;
        }
        return 1;
    }

    public SaveItemsHandler getOfflineHelper() {
        return offlineHelper;
    }

    protected Long getItemSize(final Record record) {
        int sizeIndex = record.indexOf("size");
        // Returns -1 when the size column is null.
        return !record.isNull(sizeIndex)
                ? record.getLongValue(record.indexOf("size"))
                : -1L;
    }

    public void onHideTimeout() {
        // Hides the action bar with no extra delay.
        hideControlsAfter(0);
    }

    public void hideControlsAfter(final int i) {
        // hide the action bar after the given delay
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(i);
                    final OpenItemScreen screen = OpenItemScreenController.this.screen;
                    if (screen != null) {
                        OpenItemScreenController.this.screen.hideActionBar();
                    }
                } catch (Exception e) { }
            }
        }.start();
    }

    /**
     * Check if the current item is playable.
     *
     * @return true if the current item is playable
     */
    public boolean isPlayable() {
        // True only when a media plugin exists for the record and reports a default thumbnail.
        MediaTypePlugin mtp = MediaTypePluginManager.findPluginFor(getItem());
        return mtp != null ? (mtp.hasDefaultThumbnail()) : false;
    }

    public Record getItem() {
        return item;
    }

    protected boolean isFormatSupported() {
        // The extension parsed from the cached itemName decides support through the customization.
        String extension = PlatformLocator.getNameParser().getExtension(itemName);
        return controller.getCustomization().isSupported(extension);
    }

    public Boolean needsDownload() {
        // Returns null without a player, false without metadata, and otherwise true when the
        // item's path is not an existing local file.
        if (itemPlayer == null) {
            Logger.errorWith(TAG_LOG, () -> noPlayerMessage());
            return null;
        }
        // get path of file
        Record item = itemPlayer.getCurrentState().getMetadata();
        if (item != null) {
            int pathIndex = item.indexOf("item_path");
            String path = item.getString(pathIndex);
            return !controller.getMessageHelper().isExistingLocalFile(path);
        } else {
            return false;
        }
    }

    public boolean hasConnection() {
        // Passes the no-connection text along with the screen; the dialog manager's answer is the
        // result.
        String message = localizer.getString("no_connection_toast");
        return dialogManager.isScreenVisible(screen, message);
    }
}
