package com.gallavio.client.controller;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.UploadScheduler;

import analytics.AnalyticsManager;
import tracking.AnalyticsParams;
import app.display.BaseScreen;
import app.display.ScreenContainer;
import app.display.ScreenNavigator;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Handles adding items to labels
 */
public class AddToLabelHandler {

    // Above this number of items the work is done in a background thread
    private final int largeBatchSize = 100;

    /**
     * Supplies the table, the key set used to pick the label category and the display label used
     * in the toasts.
     */
    private final SyncSource plugin;
    private final BandwidthSaverController bandwidthSaver;

    private final ScreenNavigator navigator;

    private final MessageResolver localizer;

    private final AddToLabelController labelAdder;

    private final Labels labels;

    public AddToLabelHandler(SyncSource plugin, Controller controller, MessageResolver localizer) {
        this.plugin = plugin;
        this.localizer = localizer;
        // The navigator is taken from the controller's connection provider.
        this.navigator = controller.getConnectionProvider();
        this.bandwidthSaver = controller.getBandwidthSaver();
        this.labelAdder = new AddToLabelController(controller);
        this.labels = controller.getLabels();
    }

    /**
     * Returns the largest size among the matching items, or 0 if there is none
     */
    private long findMaxSize(Vector<Long> items, Table table) {
        // Starts at 0, so an empty vector, or one with no local-only items, returns 0.
        long maxSize = 0;
        for (Long id : items) {
            Record rec = MediaMetadataUtils.findItemByKey(id, table);
            // Only local-only items count toward the maximum; all others are skipped.
            if (!MediaMetadataUtils.isLocalOnly(rec)) {
                continue;
            }

            long size = rec.getLong(rec.getColumnIndex("size"));
            if (size > maxSize) {
                maxSize = size;
            }
        }
        return maxSize;
    }

    /**
     * Adds items to an existing label
     * @param items the items to add
     * @param label the label to add the items to
     */
    private void addToExistingLabel(final Vector<Long> items, final Label label,
            final boolean manualEnabled, final BaseScreen callerScreen) {
        Runnable taskRunnable = new Runnable() {
            public void run() {
                addItemsWithToast(items, label, manualEnabled, callerScreen);
            }
        };

        // The action is tracked on the calling thread before the work starts, whatever the batch
        // size.
        trackLabelAction(ExtraValue.LABELS_ADD, Labels.toCategory(plugin.getKeys()));
        // Strictly more than the batch size goes to a new thread, so exactly 100 items still run
        // on the caller's thread.
        if (items.size() > largeBatchSize) {
            // The operation may potentially take long, put it in background
            new Thread(taskRunnable).start();
        } else {
            taskRunnable.run();
        }
    }

    /**
     * Adds item to new label, created with the provided label name.
     * @param items the items to add
     * @param labelName the name of the label to add
     */
    private void addToNewLabel(final Vector<Long> items, final String labelName, final boolean manualEnabled,
            final BaseScreen callerScreen) {
        // The category is computed once here and used both for tracking and as the new label's
        // type.
        final String labelType = Labels.toCategory(plugin.getKeys());

        Runnable taskRunnable = new Runnable() {
            public void run() {
                createLabelAndAddItems(labelName, labelType, items, manualEnabled, callerScreen);
            }
        };

        trackLabelAction(ExtraValue.LABEL_CREATE, labelType);
        if (items.size() > largeBatchSize) {
            // The creation operation may potentially take long, put it in a background thread
            new Thread(taskRunnable).start();
        } else {
            taskRunnable.run();
        }
    }

    private static String membershipCheckErrorMessage() {
        return "Failed to check items label membership";
    }

    /**
     * Adds items to the specified label, unless all of them are already in it
     * @param items the items to add
     * @param label the label to add the items to
     */
    private void addItemsWithToast(Vector items, Label label, boolean manualEnabled, BaseScreen callerScreen) {

        String toastMsg;
        // A failed membership check returns false, so the add still goes ahead after an error.
        if (isAlreadyInLabel(items, label)) {
            toastMsg = "add_to_label_failed_toast_already_added";
        } else {
            labelAdder.addToLabel(items, label, manualEnabled, plugin);
            // Shared labels get a different toast text, but the add is the same.
            toastMsg = label.haveBeenShared() ?
                    "add_to_shared_label_adding_toast": "add_to_label_adding_toast";
        }

        // Without a screen no toast is shown, but the items have already been added.
        if (callerScreen != null) {
            String msg = localizer.getQuantityStringWithSuffix(toastMsg,
                    plugin.getLabel(), items.size());
            // The label name is put in after the quantity string has been chosen for the item
            // count.
            msg = StringUtil.replaceAllOccurrences(msg,"${LABEL_NAME}", label.getName());
            navigator.showError(callerScreen, msg);
        }
    }

    /**
     * Creates the new label and adds the selected items to it.
     * @param labelName the name of the label to add
     * @param items the items to add
     */
    private void createLabelAndAddItems(String labelName, String labelType,
            Vector items, boolean manualEnabled, BaseScreen callerScreen) {

        // An id of -1 marks a label that is not stored yet, the same value addItemsToLabel uses to
        // pick this path.
        Label label = new Label(-1L, labelName);
        // A null category leaves the label type unset.
        if (null != labelType) {
            label.setLabelType(labelType);
        }
        labelAdder.addToLabel(items, label, manualEnabled, plugin);

        if (callerScreen != null) {
            String msg = localizer.getQuantityStringWithSuffix("add_to_label_adding_toast",
                    plugin.getLabel(), items.size());
            msg = StringUtil.replaceAllOccurrences(msg,"${LABEL_NAME}", labelName);
            navigator.showError(callerScreen, msg);
        }
    }

    /**
     * Item ids are passed to the picker as strings, and the flag is passed as PARAM_BWS_FORCED.
     */
    private void showLabelPicker(Vector<Long> items, BaseScreen callerScreen, ScreenContainer container,
            String defaultAlbum, long excludedLabelId, boolean manualEnabled) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("REFRESHABLE_PLUGIN_ID_PARAM", plugin.getId());
        params.put("PARAM_DEFAULT_ALBUM_NAME", defaultAlbum);
        params.put("EXTRA_EXCLUDED_LABEL_ID", excludedLabelId);
        List<String> restoredItems = new ArrayList<String>();
        for (Long id : items) {
            restoredItems.add(String.valueOf(id));
        }
        params.put("PARAM_ITEMS_TO_ADD", restoredItems);
        params.put("PARAM_BWS_FORCED", manualEnabled);
        // Without a container the picker is started for a result on the caller screen, otherwise
        // inside the container.
        if (container == null) {
            navigator.startScreenWithResult(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params,
                    123, callerScreen);
        }
        else {
            navigator.startScreenWithContainer(Controller.ScreenID.LABEL_PICKER_SCREEN_ID, params,
                    123, container);
        }
    }

    /**
     * Adds items to specified label in the current database
     * @param items the items to add
     * @param label the label to add the items to
     */
    public void addItemsToLabel(final Vector<Long> items, final Label label,
            final boolean manualEnabled, final BaseScreen callerScreen) {

        // Only the id is checked, so a label that has a name but id -1 is always created anew.
        if (label.getId() == -1L) {
            // This label does not exist, add as new label
            addToNewLabel(items, label.getName(), manualEnabled, callerScreen);
        } else {
            // Add as existing label, check that the label items don't exist already
            addToExistingLabel(items, label, manualEnabled, callerScreen);
        }
    }

    /**
     * Check if the selected items have already been added to the label of interest
     * @return true if all items are already in the label, false otherwise
     */
    public boolean isAlreadyInLabel(Vector<Long> items, Label label) {
        // Returns true only when every item's guid has a row for this label in the item-label
        // table. An empty guid set also gives true, and any exception gives false.
        Table labelItemTable = labels.getItemLabelTable();
        boolean itemAlreadyInLabel = false;
        try {
            labelItemTable.open();

            int item_guid_index = labelItemTable.getColumnIndex("item_guid");
            int label_id_index = labelItemTable.getColumnIndex("label_id");
            TableFilter filter;

            // Items are looked up by guid, and duplicate ids collapse into one entry of the set.
            Set<String> guids = new LinkedHashSet<>(MediaMetadataUtils.getGuidsByIdVector(items, plugin.getTable()));

            Cursor2 cursor = null;
            for (String guid : guids) {
                filter = labelItemTable.newChange();
                filter.addCondition(item_guid_index, true, 0, guid);
                filter.addCondition(label_id_index, true, 0, label.getId());

                try {
                    cursor = labelItemTable.queryFiltered(filter);
                    // The first guid without a matching row ends the check with false.
                    if (!(cursor.hasMoreElements())) {
                        return false;
                    }
                } finally {
                    cursor.close();
                }
            }
            itemAlreadyInLabel = true;
        } catch (Exception e) {
            Logger.errorWithCause("AddToLabelHandler", () -> membershipCheckErrorMessage(), e);
        }

        return itemAlreadyInLabel;
    }

    /**
     * Adds items to a new label with the given name.
     *
     * @param albumName the name of the album to add
     * @param items the items to add to this album
     */
    public void addItemsToLabelByName(List<Long> items, String albumName, boolean manualEnabled, BaseScreen callerScreen){

        // The list is copied into a Vector, and this always takes the new-label path.
        addToNewLabel(new Vector<>(items), albumName, manualEnabled, callerScreen);
    }

    public void startAddTask(Vector<Long> items, BaseScreen callerScreen, long excludedLabelId){
        // An empty album name is passed as the default.
        startAddTaskWithAlbum(items, callerScreen, "", excludedLabelId);
    }

    /**
     * Starts the add task in a background thread.
     */
    public void startAddTaskWithAlbum(Vector<Long> items, BaseScreen callerScreen, String albumName, long excludedLabelId){
        AddToLabelTask task = new AddToLabelTask(items, callerScreen, albumName, excludedLabelId);
        task.start();
    }

    public void startAddTaskFromScreen(Vector<Long> items, ScreenContainer listScreen, long excludedLabelId){
        startAddTaskWithAlbumFromScreen(items, listScreen, "", excludedLabelId);
    }

    public void startAddTaskWithAlbumFromScreen(Vector<Long> items, ScreenContainer listScreen, String albumName,
            long excludedLabelId){
        AddToLabelTask task = new AddToLabelTask(items, listScreen, albumName, excludedLabelId);
        task.start();
    }

    /**
     * Checks which items need uploading and how large they are, then opens the label picker. Runs
     * on its own thread.
     */
    private class AddToLabelTask extends Thread {

        private Vector<Long> items;
        private BaseScreen dialogScreen;
        private ScreenContainer listScreen;

        // Cancel flag
        private volatile boolean cancelled = false;
        private String albumName;
        private long excludedLabelId;

        AddToLabelTask(Vector<Long> items, BaseScreen callerScreen, String defaultAlbum,
                long excludedLabelId){
            this.items = items;
            this.dialogScreen = callerScreen;
            this.albumName = defaultAlbum;
            this.excludedLabelId = excludedLabelId;
        }

        AddToLabelTask(Vector<Long> items, ScreenContainer listScreen, String albumName,
                long excludedLabelId) {

            // The container's UI screen serves as the dialog screen, and listScreen is set so the
            // picker opens inside the container.
            this(items, (BaseScreen) listScreen.getContainerUiScreen(), albumName, excludedLabelId);
            this.listScreen = listScreen;
        }

        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run(){
            // Stays -1 unless the progress dialog is shown, which happens only for more than 100
            // items.
            int dialogId = -1;

            // show a progress dialog for large batches
            if (items.size() > largeBatchSize) {
                dialogId = navigator.showSimpleDialog(dialogScreen, localizer.getString("message_please_wait"),
                        () -> cancel());
            }

            UploadScheduler uploadScheduler = new UploadScheduler(Controller.getInstance());
            // When this is true, a message is shown, the items are scheduled for upload and the
            // task ends without opening the picker.
            final boolean manualEnabled = uploadScheduler.isNotInList(items, plugin);
            if (manualEnabled) {
                String message = localizer.getString("add_to_album_some_items_are_local");
                navigator.showMessage(message);
                uploadScheduler.scheduleUploads(items, plugin);
                if (dialogId >= 0) {
                    navigator.dismissProgressDialog(dialogScreen, dialogId);
                }
                return;
            }

            Table table = plugin.getTable();
            final long maxSize = findMaxSize(items, table);
            // Cancelling from the dialog is checked only here, after the size scan.
            if (cancelled) {
                return;
            }

            // Only acts on the progress dialog when one was shown.
            if (dialogId >= 0) {
                navigator.dismissProgressDialog(dialogScreen, dialogId);
            }
            // A positive maximum means at least one local-only item has a size, so the bandwidth
            // saver is asked first. Its answer becomes the picker's forced flag, and the album
            // name is then left empty.
            if (maxSize > 0) {
                BandwidthSaverController.TransferCallback callback =
                        new BandwidthSaverController.TransferCallback() {
                    @Override
                    public boolean allowBytes(long individualSize) {
                        // Allows a transfer only below the maximum. With maxSize 5000, 4000 is
                        // allowed and 5000 is not.
                        return maxSize > individualSize;
                    }
                    @Override
                    public void setResult(boolean accepted) {
                        showLabelPicker(items, dialogScreen, listScreen, "",
                                excludedLabelId, accepted);
                        }
                    };
                bandwidthSaver.runTransferDefault(dialogScreen, callback, false, true, false);
            } else {
                showLabelPicker(items, dialogScreen, listScreen, albumName,
                        excludedLabelId, false);
            }
        }
    }

    /**
     * Only the gallery, music and docs categories are tracked; any other type, including null,
     * sends no event.
     */
    private void trackLabelAction(ExtraValue action, String type) {
        Event event = null;
        if ("gallery".equals(type)) {
            event = Event.MEDIA_ALBUM;
        } else if ("music".equals(type)) {
            event = Event.MUSIC_PLAYLIST;
        } else if ("docs".equals(type)) {
            event = Event.FILES_SET;
        }
        if (event != null) {
            AnalyticsParams params = new AnalyticsParams();
            params.putExtra(ExtraKey.ACTION, action);
            AnalyticsManager.monitor.trackEventWithExtras(event, params);
        }
    }
}
