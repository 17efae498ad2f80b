/*
 * Drives a labels list view by querying the folder source with the current projection, sort
 * fields, filter, order and folder id on an io thread and handing the resulting cursor to the view
 * on the main thread. Reloads come from bus messages, from changes in the shared Labels table
 * through MetadataChangeListener, and from membership and metadata receivers that are each wired
 * to a MetadataUpdater calling reloadLabels. Label actions from the view are forwarded to a
 * LabelActionController, clicks to an optional LabelClickListener, and activity results to an
 * optional ActivityEventHandler. The constructor registers every bus and table listener, and
 * release() must be called to undo them and stop the updaters.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import androidx.annotation.NonNull;

import app.bus.Bus;
import app.bus.MessageHandler;
import app.dialog.PlatformLocator;
import app.display.BaseScreen;
import app.localization.MessageResolver;

import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableListener;
import com.gallavio.client.ui.view.LabelPickItemsHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

import options.LabelOptions;

import views.LabelRenameView;
import views.LabelsView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import app.util.Callback;
import java.util.Optional;

public class LabelsViewController implements MessageHandler, LabelActionListener {

    protected LabelsView view;
    private final Controller controller;

    protected MessageResolver strings;

    /**
     * Column list passed unchanged to every queryOrdered call.
     */
    private final String[] projection;

    /**
     * Only withDescendingOrder sets this to true; it is read at query time.
     */
    private boolean descending = false;

    /**
     * Stays -1 until setFolderId is called and is passed as the last query argument.
     */
    private long folderId = -1;

    /**
     * Receiver of click dispatches; set through setLabelClickListener and optional, since dispatch
     * checks for null.
     */
    public interface LabelClickListener {

        void handleLabelClick(Label label, boolean isLongClick);

        boolean handleLabelLongClick(Label label);

    }

    /**
     * Wraps the single sort field in a one-entry map that replaces the default name ordering, e.g.
     * ("date", true) gives {date=true}.
     */
    public LabelsViewController(
            LabelsView aView,
            BaseSource aFolder,
            Controller controller,
            Object host,
            String[] minProjection,
            String defaultSortField,
            boolean defaultSortDescending,
            ActivityEventHandler eventHandler) {
        this(aView, aFolder, controller, host, minProjection, eventHandler);
        LinkedHashMap<String, Boolean> defaultMap = new LinkedHashMap<>();
        defaultMap.put(defaultSortField, defaultSortDescending);
        withSortFields(defaultMap);
    }

    /**
     * The caller's map is stored as is, so later changes to it affect the next query.
     */
    public LabelsViewController(
            LabelsView aView,
            BaseSource aFolder,
            Controller controller,
            Object host,
            String[] minProjection,
            LinkedHashMap<String, Boolean> defaultSortFields,
            ActivityEventHandler eventHandler) {
        this(aView, aFolder, controller, host, minProjection, eventHandler);
        withSortFields(defaultSortFields);
    }

    /**
     * Field order matters: host must be set before createItemsHandler, which reads it, and folder
     * before folder.getTable() below. Bus registration comes last so messages only arrive once
     * every handler and updater exists.
     */
    public LabelsViewController(
            LabelsView aView,
            BaseSource aFolder,
            Controller controller,
            Object host,
            String[] minProjection,
            ActivityEventHandler eventHandler) {
        this.view = aView;
        this.folder = aFolder;
        this.controller = controller;
        this.strings = controller.getStorage();
        // host must be a BaseScreen; any other object fails here with ClassCastException.
        this.host = (BaseScreen) host;
        // A null eventHandler becomes an empty Optional, which turns onActivityResult and
        // onLabelToggled into no-ops for the player.
        this.montagePlayer = Optional.ofNullable(eventHandler);
        this.itemsHandler = createItemsHandler(aFolder, controller);
        projection = minProjection;
        this.sortFields = new LinkedHashMap<>();
        sortFields.put("name", Boolean.TRUE);
        membershipBusHandler = new LabelMembershipReceiver();
        // The updater is kept in membershipTask so release() can stop it.
        membershipBusHandler.setListener(
                membershipTask = new MetadataUpdater(() -> reloadLabels()));
        refreshTask = new MetadataUpdater(() -> reloadLabels());
        metadataChangeListener = new MetadataChangeListener();
        // Listens on the Controller singleton's labels table rather than the folder's table;
        // release() removes this listener.
        Controller.getInstance().getLabels().getTable().addListener(metadataChangeListener);
        metadataBusHandler = new MetadataMessageReceiver(folder.getTable(), folder);
        metadataBusHandler.setListener(metadataTask = new MetadataUpdater(() -> reloadLabels()));
        registerBusListeners();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers; the default one uses host, which is already set.
     */
    @NonNull
    protected LabelActionController createItemsHandler(BaseSource aFolder, Controller controller) {
        return new LabelActionController(controller, aFolder, host);
    }

    public String getEmptyTitle() {
        // The picker mode picks the string key, and the folder label is passed as the suffix
        // argument.
        if (view.isLabelPicker()) {
            return strings.getStringForSuffix(
                    "label_picker_empty_title", folder.getLabel());
        }
        return strings.getStringForSuffix("labels_empty_title",
                folder.getLabel());
    }

    public String getLoadingText() {
        return strings.getString("loading_string");
    }

    public String getEmptyText() {
        if (view.isLabelPicker()) {
            return strings.getStringForSuffix(
                    "label_picker_empty_text", folder.getLabel());
        }
        return strings.getStringForSuffix("labels_empty_text",
                folder.getLabel());
    }

    public int getItemCount() {
        // The primary icon value for this folder is cast to Integer and unboxed, so it must hold a
        // non-null Integer.
        return (Integer) this.controller.getCustomization().getPrimaryIcon(folder.getId()).getValue();
    }

    public int getTotalCount() {
        return (Integer) Controller.getInstance().getCustomization().getSecondaryIcon(folder.getId()).getValue();
    }

    public void refresh() {
        updateLoadingView();
        reloadLabels();
    }

    protected BaseSource folder;
    protected LabelActionController itemsHandler;
    protected BaseScreen host;
    protected int labelCount;

    public boolean isMultiSelectOn() {
        return view.isMultiSelectOn();
    }

    /**
     * The non-short-circuit & calls isRunning even when labels exist; the result is true only with
     * zero loaded labels and a running refresh, e.g. 0 and running gives true, 3 labels gives
     * false.
     */
    public boolean shouldShowLoading() {
        return (labelCount == 0) & this.controller.getRefreshTrigger().isRunning();
    }

    public boolean isLabelVisible(BaseSource item, boolean isWeb) {
        return StatusChecks.isAllowedStatus(item.getId(), isWeb);
    }

    /**
     * Returns false after reporting an error when fewer than two ids are given, returns false
     * silently when the connection provider has no pending actions, and otherwise returns true
     * once the confirmation dialog is shown, before the user answers. Example: ids [5, 7] where
     * label 5 has a blank name and 7 is named Trip gives Trip's guid as the merge target, a title
     * naming Trip, and both guids in the list.
     */
    public boolean mergeSelectedLabels(List<Long> selectedLabelIds, Callback<Boolean> callback,
                                       Callback<String> onError, Callback<String> onProgress) {
        // at least two labels are needed for a merge
        if (selectedLabelIds.size() < 2) {
            // show error message
            onError.accept(
                    Controller.getInstance().getStorage()
                            .getString("dialog_merge_error_please_select_multiple")
            );
            return false;
        }

        if (!Controller.getInstance().getConnectionProvider().hasPendingActions()) {
            return false;
        }
        // to supply the user with a message containing a label name, we take the first one that
        // is not null and not whitespace
        // iterate all labels to extract the guid
        Labels labels = new Labels();

        // Collects the guids of the selected labels, not their ids, in selection order.
        List<Long> labelableIdList = new ArrayList<>(selectedLabelIds.size());
        Long actualMergedLabelGuid = null;
        String selectedLabelNameIfAny = null;
        for (long labelId : selectedLabelIds) {
            try {
                Label label = labels.getLabelById(labelId);
                // A guid string that does not parse as a long throws NumberFormatException, so
                // that label is only logged and left out of the list.
                Long labelGuid = Long.valueOf(label.getGuid());

                // Only the first label with a non-blank name sets the target guid and the dialog
                // name; later named labels are just added.
                if (actualMergedLabelGuid == null && StringUtil.isNotBlank(label.getName())) {
                    // keep this GUID as actual GUID and show its name in the popup
                    selectedLabelNameIfAny = label.getName();
                    actualMergedLabelGuid = labelGuid;
                }
                labelableIdList.add(labelGuid);
            } catch (NumberFormatException e) {
                Logger.errorWith("LabelsViewController", LabelsViewController::guidConversionErrorMessage);
            }
        }

        // without a named label, fall back to the first guid
        if (actualMergedLabelGuid == null) {
            // Without any named label the first converted guid becomes the merge target.
            actualMergedLabelGuid = labelableIdList.get(0);
        }

        MessageResolver strings = Controller.getInstance().getStorage();
        // The ${NAME} placeholder in the named title is replaced with the chosen label's name.
        String dialogTitle = selectedLabelNameIfAny == null
                ? strings.getString("dialog_confirm_merge_all_unnamed")
                : strings.getString("dialog_confirm_merge_with_name").replace(
                "${NAME}", selectedLabelNameIfAny);

        String dialogYes = strings.getString("dialog_confirm_merge_yes");
        String dialogNo = strings.getString("dialog_confirm_merge_no");

        // Copy into a final variable so the confirmation lambda can capture it.
        final Long actualMergedLabelGuidFinal = actualMergedLabelGuid;
        PlatformLocator.getDialogs().showConfirmation(host,
                null, dialogTitle, dialogYes,
                () -> notifyMergeConfirmed(callback, labelableIdList,
                        actualMergedLabelGuidFinal, onProgress),
                dialogNo, () -> notifyMergeCancelled(callback));

        return true;
    }

    private static String guidConversionErrorMessage() {
        return "unable to convert guid to long";
    }

    /**
     * The callback, which may be null, hears true before the merge itself is started through the
     * items handler.
     */
    private void notifyMergeConfirmed(Callback<Boolean> callback, List<Long> ids,
                                      Long mergedLabelId,
                                      Callback<String> onProgress) {
        if (callback != null) {
            callback.accept(true);
        }
        itemsHandler.createLabelWithItems(ids, mergedLabelId, onProgress);
    }

    private static void notifyMergeCancelled(Callback<Boolean> callback) {
        if (callback != null) {
            callback.accept(false);
        }
    }

    private final Optional<ActivityEventHandler> montagePlayer;
    private final MetadataMessageReceiver metadataBusHandler;

    /**
     * The request is always logged; without a player an error is logged and nothing else happens.
     */
    public void onActivityResult(int activityRequestCode, int activityResultCode, Intent data) {
        Logger.info(
                "LabelsViewController", () -> activityResultMessage(activityRequestCode, activityResultCode));
        if (!montagePlayer.isPresent()) {
            Logger.errorWith("LabelsViewController", () -> playerMissingMessage());
        }

        montagePlayer.ifPresent(player ->
                applyActivityResult(activityRequestCode, activityResultCode, data, player));
    }

    /**
     * Unregisters from the bus first so no new messages arrive, then detaches listeners and stops
     * each updater, nulling the fields so that late MetadataChangeListener calls skip the refresh.
     */
    public void release() {
        unregisterBusListeners();
        membershipBusHandler.setListener(null);
        if (membershipTask != null) {
            membershipTask.stop();
            membershipTask = null;
        }
        Controller.getInstance()
                .getLabels()
                .getTable()
                .removeListener(metadataChangeListener);
        if (refreshTask != null) {
            refreshTask.stop();
            refreshTask = null;
        }
        metadataBusHandler.setListener(null);
        if (metadataTask != null) {
            metadataTask.stop();
            metadataTask = null;
        }
    }

    private LabelClickListener client;

    public void onLabelClick(Label label) {
        dispatchLabelClick(label, false);
    }

    /**
     * Does nothing when no LabelClickListener is set.
     */
    public void dispatchLabelClick(Label item, boolean isLongClick) {
        if (client != null) {
            client.handleLabelClick(item, isLongClick);
        }
    }

    /**
     * Returns false when no LabelClickListener is set.
     */
    public boolean dispatchLabelLongClick(Label item) {
        if (client != null) {
            return client.handleLabelLongClick(item);
        }
        return false;
    }

    @Override
    public void onLabelOpened(Label label) {
        itemsHandler.openSecureLink(label);
    }

    @Override
    public void onLabelUpdated(Label label, LabelOptions options) {
        itemsHandler.shareToTv(label, options);
    }

    public void runOnLabels(List<Long> labelIds, Runnable runnable) {
        itemsHandler.removeShares(labelIds, runnable);
    }

    @Override
    public void onLabelDeleted(Label label) {
        // Only with a connection; the view must implement LabelPickItemsHandler, as the cast
        // requires, and is asked to pick items with ADD_TO.
        if (LabelActionController.checkConnection()) {
            ((LabelPickItemsHandler) view).launchPickItemsActivity(
                    label, LabelPickItemsHandler.LaunchPickItemOption.ADD_TO);
        }
    }

    public void editLabel(Label label) {
        itemsHandler.renameLabel(label);
    }

    @Override
    public void onLabelSelected(Label label) {
        // Same as onLabelDeleted, but launches the picker with SET_COVER.
        if (LabelActionController.checkConnection()) {
            ((LabelPickItemsHandler) view).launchPickItemsActivity(
                    label, LabelPickItemsHandler.LaunchPickItemOption.SET_COVER);
        }
    }

    public void updateLabelEntry(Long labelGuid, Label label) {
        itemsHandler.addItemToLabel(labelGuid, label);
    }

    @Override
    public void onLabelCreated(Label label) {
        itemsHandler.removeShare(label);
    }

    /**
     * The selected flag is unused; with a connection and a present player, the label goes to
     * player.onLabelChanged.
     */
    @Override
    public void onLabelToggled(Label label, boolean selected) {
        if (LabelActionController.checkConnection()) {
            montagePlayer.ifPresent(player -> promptRenameLabel(label, player));
        }
    }

    private static void promptRenameLabel(Label label, ActivityEventHandler player) {
        player.onLabelChanged(label);
    }

    public void setLabelClickListener(LabelClickListener aClient) {
        this.client = aClient;
    }

    @Override
    public void onLabelShared(Label label) {
        itemsHandler.shareLabel(label);
    }

    /**
     * Null until set; read on each query, so a change applies on the next reload.
     */
    private String filter;

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public void onLabelRemoved(Label label) {
        itemsHandler.deleteLabel(label, null);
    }

    public boolean isLabelEnabled(BaseSource item, boolean isWeb) {
        return StatusChecks.isPendingStatus(item.getId(), isWeb);
    }

    @Override
    public void promptLabelNameAndRename(Label label) {
        // Does nothing without a connection or when the view is not a LabelRenameView.
        if (LabelActionController.checkConnection()) {
            LabelsView currentView = view;
            if (currentView instanceof LabelRenameView) {
                ((LabelRenameView) currentView).promptLabelNameAndRename(label);
            }
        }
    }

    /**
     * Every call starts a new query on the Schedulers.io() scheduler and hands the cursor to the
     * view on the main thread. The subscription is not kept.
     */
    public void reloadLabels() {
        // Errors are only logged, and the view is touched only in onLabelsLoaded on the main
        // thread.
        Observable.fromCallable(this::loadLabels)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLabelsLoaded, LabelsViewController::logLabelsLoadError);
    }

    /**
     * Reads the sort, filter, order and folder id fields at the moment the query runs on the io
     * thread.
     */
    private Cursor2 loadLabels() throws Exception {
        return folder.queryOrdered(projection, sortFields, filter, descending, folderId);
    }

    private void onLabelsLoaded(Cursor2 c) throws Throwable {
        // A null cursor counts as 0 but is still given to the view; the count is updated before
        // updateLoadingView so shouldShowLoading sees the new value.
        labelCount = c != null ? c.getCount() : 0;
        view.setLabels(c);
        updateLoadingView();
    }

    private static void logLabelsLoadError(Throwable throwable) throws Throwable {
        Logger.errorWithCause("LabelsViewController",
                () -> labelsErrorMessage(),
                throwable);
    }

    private static String labelsErrorMessage() {
        return "error updating labels";
    }

    /**
     * Registers controller to the bus
     */
    private void registerBusListeners() {
        // This controller handles LabelChangeMessage, LabelsBusMessage and RefreshMessage in
        // receiveMessage, while membership and metadata messages go to their receivers;
        // unregisterBusListeners must mirror this list.
        Bus.register(ExternalServiceHandler.LabelChangeMessage.class, this);
        Bus.register(LabelsBusMessage.class, this);
        Bus.register(LabelMembershipBusMessage.class, membershipBusHandler);
        Bus.register(MetadataBusMessage.class, metadataBusHandler);
        Bus.register(
                MetadataMultipleOperationsBusMessage.class,
                metadataBusHandler);
        Bus.register(RefreshMessage.class, this);
    }

    /**
     * Unregisters controller from the bus
     */
    private void unregisterBusListeners() {
        // Must stay paired with registerBusListeners so that no handler stays registered after
        // release().
        Bus.unregister(ExternalServiceHandler.LabelChangeMessage.class, this);
        Bus.unregister(LabelsBusMessage.class, this);
        Bus.unregister(LabelMembershipBusMessage.class, membershipBusHandler);
        Bus.unregister(MetadataBusMessage.class, metadataBusHandler);
        Bus.unregister(
                MetadataMultipleOperationsBusMessage.class,
                metadataBusHandler);
        Bus.unregister(RefreshMessage.class, this);
    }

    /**
     * Insertion-ordered map passed to the query; it starts as {name=TRUE} and withSortFields
     * replaces it wholesale.
     */
    private LinkedHashMap<String, Boolean> sortFields;

    private final MetadataChangeListener metadataChangeListener;

    /**
     * Stopped and nulled in release().
     */
    private MetadataUpdater membershipTask;

    /**
     * Fed by MetadataChangeListener; its null check is what silences table events after release().
     */
    private MetadataUpdater refreshTask;

    private MetadataUpdater metadataTask;

    private final LabelMembershipReceiver membershipBusHandler;

    private void setDescending(boolean descending) {
        this.descending = descending;
    }

    /**
     * The with... methods return this so configuration calls can be chained after construction.
     */
    public LabelsViewController withDescendingOrder() {
        this.setDescending(true);
        return this;
    }

    public LabelsViewController withFilter(String filter) {
        this.setFilter(filter);
        return this;
    }

    public LabelsViewController withSortFields(LinkedHashMap<String, Boolean> sortFields) {
        this.sortFields = sortFields;
        return this;
    }

    /**
     * Takes effect on the next reload.
     */
    public void setFolderId(long id) {
        this.folderId = id;
    }

    protected void updateLoadingView() {
        view.setLoadingViewVisibility(shouldShowLoading());
    }

    @Override
    public void receiveMessage(BusMessage busMessage) {
        // LabelChangeMessage reloads only when enabled, LabelsBusMessage updates the loading view
        // and reloads, and RefreshMessage only updates the loading view.
        if (busMessage instanceof ExternalServiceHandler.LabelChangeMessage) {
            if (((ExternalServiceHandler.LabelChangeMessage) busMessage).isEnabled()) {
                reloadLabels();
            }
        } else if (busMessage instanceof LabelsBusMessage) {
            updateLoadingView();
            reloadLabels();
        } else if (busMessage instanceof RefreshMessage) {
            updateLoadingView();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }

    private static String activityResultMessage(int activityRequestCode, int activityResultCode) {
        return "Calling montage player onActivityResult with requestCode="
                + activityRequestCode + " resultCode=" + activityResultCode;
    }

    private static String playerMissingMessage() {
        return "Montage player is not present";
    }

    private static void applyActivityResult(int activityRequestCode, int activityResultCode,
                                            Intent data,
                                            ActivityEventHandler handler) {
        handler.onActivityResult(activityRequestCode, activityResultCode, data);
    }

    public void addItemsToLabel(Vector<Long> selectedIds, Label label, boolean isVideo) {
        itemsHandler.addItemsToLabel(selectedIds, label, isVideo);
    }

    /**
     * Passes true to getLabelItemsAndState, while describeLabelItemsDetailed passes false.
     */
    public String describeLabelItems(Label label) {
        return label.getLabelItemsAndState(strings, true);
    }

    public String describeLabelItemsDetailed(Label label) {
        return label.getLabelItemsAndState(strings, false);
    }

    /**
     * Every table event, whatever its kind or payload, is funnelled into a single
     * refreshTask.metadataChanged() call, skipped once release() has nulled the updater.
     */
    class MetadataChangeListener implements TableListener {
        @Override
        public void onRecordDeleted(Object key) {
            if (refreshTask != null) {
                refreshTask.metadataChanged();
            }
        }

        @Override
        public void onCleared() {
            if (refreshTask != null) {
                refreshTask.metadataChanged();
            }
        }

        @Override
        public void onBulkApplied(List<Table.TableChange> changes) {
            if (refreshTask != null) {
                refreshTask.metadataChanged();
            }
        }

        @Override
        public void onInserted(Record r) {
            if (refreshTask != null) {
                refreshTask.metadataChanged();
            }
        }

        @Override
        public void onUpdated(Record r) {
            if (refreshTask != null) {
                refreshTask.metadataChanged();
            }
        }
    }


}
