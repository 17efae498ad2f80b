/*
 * Carries out user actions on labels from a screen: sharing, secure links, sharing to a TV, adding
 * items, renaming, leaving, deleting and removing shares. Public entry points first pass
 * canPerformAction, which needs a positive connection check and a non-null label. Where required,
 * an introduction flow runs first with a continuation runnable that reaches a do* method, which
 * checks again. Destructive actions show a confirmation dialog whose confirm runnable calls a
 * static perform* method. That method flags the label deleted and dirty in the Labels store, runs
 * the caller's callback, posts a LabelsBusMessage, asks the sync service and shows a toast. Static
 * helpers work without an instance through the Controller singleton.
 */
package com.gallavio.client.controller;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.storage.Record;
import com.gallavio.util.IntroduceYourselfUtil;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;

import options.LabelOptions;

import app.util.Callback;

import java.util.List;
import java.util.Vector;

import app.localization.MessageResolver;

import app.bus.MessageBus;

import app.dialog.DialogHelper;
import app.dialog.PlatformLocator;

import app.plugins.SyncSource;

import app.media.MediaApi;

import app.network.ProviderFactory;

import app.share.ShareBuilder;

import analytics.AnalyticsManager;

import tracking.AnalyticsParams;

import app.display.ScreenNavigator;
import app.display.BaseScreen;

public class LabelActionController {
    private final Controller controller;
    private final SyncSource sourcePlugin;
    private final BaseScreen screen;
    private final MessageResolver localization;
    private final DialogHelper dialogManager;
    private final ScreenNavigator displayManager;

    /**
     * Kept for older callers. It takes localization and the display manager from the controller,
     * and the dialog manager from PlatformLocator.
     */
    @Deprecated
    public LabelActionController(Controller controller, SyncSource sourcePlugin, BaseScreen screen) {
        this(controller, sourcePlugin, screen, controller.getStorage(), PlatformLocator.getDialogs(),
                controller.getConnectionProvider());
    }

    /**
     * Asks the sync service to leave the label before anything else, then tracks REMOVE_SHARE with
     * an item extra picked by the plugin's source type. An unmatched type still sends the event,
     * only without the extra. A null onRemoved is skipped.
     */
    private void performRemoveShare(Label label, Runnable onRemoved) {
        PlatformLocator.getSyncService().leaveLabel(label);
        AnalyticsParams extras = new AnalyticsParams();
        String sourceType = sourcePlugin.getSourceType();
        switch (sourceType) {
            case "gallery":
                extras.put(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_GALLERY);
                break;
            case "files":
                extras.put(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_FILES);
                break;
            case "music":
                extras.put(ExtraKey.ITEM, ExtraValue.REMOVE_SHARE_MUSIC);
                break;
            default:
                break;
        }
        AnalyticsManager.monitor.track(Event.REMOVE_SHARE, extras);
        if (onRemoved != null) {
            onRemoved.run();
        }
    }

    /**
     * onRemoved is run directly after the delete request, so removeShares callers must pass a
     * non-null runnable.
     */
    private static void performRemoveShares(List<Long> labelIds, Runnable onRemoved) {
        PlatformLocator.getSyncService().deleteLabelsByIds(labelIds);
        onRemoved.run();
    }

    /**
     * Continuation handed to the introduction flow; doOpenSecureLink repeats the connection and
     * null checks at the time it runs.
     */
    private void openSecureLinkAfterIntroduction(Label label) {
        doOpenSecureLink(label);
    }

    private void shareToTvAfterIntroduction(Label label, LabelOptions device) {
        doShareToTv(label, device);
    }

    /**
     * The local record is flagged deleted and dirty before the callback runs and the bus message
     * is posted. The sync service's deleteLabel comes only after both, and the leave toast is
     * always shown.
     */
    public static void performLeaveLabel(Label label, Runnable onLeft) {
        markLabelAsDeleted(label);
        if (onLeft != null) {
            onLeft.run();
        }
        MessageBus.getInstance().post(new LabelsBusMessage(label.getId(), BusMessage.Action.DELETED));
        PlatformLocator.getSyncService().deleteLabel(label);
        showLeaveLabelToast(label);
    }

    public static Long markLabelAsDeleted(Label label) {
        return markLabelAsDeleted(label, true);
    }

    /**
     * Either value of deleted also sets the dirty flag, so passing false restores the label and
     * still marks it as changed. Returns the label's id boxed.
     */
    public static Long markLabelAsDeleted(Label label, boolean deleted) {
        Labels labels = Controller.getInstance().getLabels();
        long id = label.getId();
        labels.setDeleted(id, deleted);
        labels.setDirty(id, true);
        return id;
    }

    /**
     * The dialog title is resolved with fallbacks over source type and label origin, and the
     * current name is prefilled. OK hands the entered text to onFaceNameEntered; cancel has no
     * action.
     */
    public static void showNameFaceDialog(Activity activity, Label label, SyncSource sourcePlugin) {
        MessageResolver localization = Controller.getInstance().getStorage();
        PlatformLocator.getDialogs().showInputDialog(activity,
                localization.getStringWithFallback("label_view_menu_name_face", sourcePlugin.getSourceType(),
                        label.getOrigin()),
                label.getName(), false, localization.getString("label_view_name_face_dialog_ok"),
                name -> onFaceNameEntered(label, sourcePlugin, name), localization.getString("dialog_cancel"), null);
    }

    /**
     * Same order as performLeaveLabel: flag deleted and dirty, run the callback, post the bus
     * message, then request the sync deletion. The toast is optional, and the confirmation path
     * always asks for it.
     */
    public static void performDeleteLabel(Label label, Runnable onDeleted, boolean showToast) {
        Labels labels = Controller.getInstance().getLabels();
        long id = label.getId();
        labels.setDeleted(id, true);
        labels.setDirty(id, true);
        if (onDeleted != null) {
            onDeleted.run();
        }
        MessageBus.getInstance().post(new LabelsBusMessage(id, BusMessage.Action.DELETED));
        PlatformLocator.getSyncService().deleteLabel(label);
        if (showToast) {
            showDeleteLabelToast(label);
        }
    }

    /**
     * The label must already carry its new values; the save is skipped without a connection or
     * with a null label.
     */
    public static void renameLabel(Label label, SyncSource sourcePlugin) {
        if (!canPerformAction(label)) {
            return;
        }
        PlatformLocator.getSyncService().saveLabelChanges(label, sourcePlugin);
    }

    /**
     * Only gallery and docs label types produce a SHARE event, each with its own item extra; other
     * types are not tracked.
     */
    private void trackShare(Label label) {
        AnalyticsParams extras = new AnalyticsParams();
        String labelType = label.getLabelType();
        switch (labelType) {
            case "gallery":
                extras.put(ExtraKey.ITEM, ExtraValue.ITEM_ALBUMS);
                AnalyticsManager.monitor.track(Event.SHARE, extras);
                break;
            case "docs":
                extras.put(ExtraKey.ITEM, ExtraValue.ITEM_SETS);
                AnalyticsManager.monitor.track(Event.SHARE, extras);
                break;
            default:
                break;
        }
    }

    private void trackShareToTvStarted() {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_TO_TV_STARTED);
    }

    /**
     * The template key is chosen by label-type suffix, and ${LABEL_NAME} is filled with the
     * label's name.
     */
    private static void showLeaveLabelToast(Label label) {
        Controller.getInstance().getConnectionProvider()
                .showMessage(StringUtil.replaceAllOccurrences(
                        Controller.getInstance().getStorage().getStringForSuffix("leave_label_toast",
                                label.getLabelType()),
                        "${LABEL_NAME}", label.getName()));
    }

    /**
     * The key is looked up with the fixed "gallery" argument and the label origin, not with the
     * label's own type as in the leave toast.
     */
    private static void showDeleteLabelToast(Label label) {
        Controller.getInstance().getConnectionProvider()
                .showMessage(StringUtil.replaceAllOccurrences(
                        Controller.getInstance().getStorage().getStringWithFallback("delete_label_toast",
                                "gallery", label.getOrigin()),
                        "${LABEL_NAME}", label.getName()));
    }

    /**
     * Passes the no-connection text to the connection provider's isScreenVisible, whose boolean
     * result gates every action here.
     */
    public static boolean checkConnection() {
        return Controller.getInstance().getConnectionProvider()
                .isScreenVisible(null, Controller.getInstance().getStorage().getString("no_connection_toast"));
    }

    /**
     * A fresh AddToLabelHandler is built on each call with this controller's plugin, controller
     * and localization.
     */
    private void doAddItemsToLabel(Vector<Long> itemIds, Label label, boolean flag) {
        if (!canPerformAction(label)) {
            return;
        }
        new AddToLabelHandler(sourcePlugin, controller, localization).addItemsToLabel(itemIds, label, flag, screen);
    }

    private void doShareLabel(Label label) {
        if (!canPerformAction(label)) {
            return;
        }
        // subscribe() is called with no handlers, so results and errors of the share stream are
        // not observed here.
        ShareBuilder.create(screen.getUiScreen(), controller).withLabel(label, getSessionInfo()).subscribe();
    }

    /**
     * The label guid is parsed with Long.parseLong, so it must be a decimal long or a
     * NumberFormatException is thrown. The set id is added only for shared labels, and edit mode
     * mirrors the shared state, so it is false for an unshared label.
     */
    private void doOpenSecureLink(Label label) {
        if (!canPerformAction(label)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_LABEL_LOCAL_ID", label.getId());
        bundle.putLong("EXTRA_LABEL_REMOTE_ID", Long.parseLong(label.getGuid()));
        if (label.haveBeenShared()) {
            bundle.putLong("EXTRA_SET_ID", label.getSetId());
        }
        bundle.putString("EXTRA_LABEL_NAME", label.getName());
        bundle.putBoolean("EXTRA_EDIT_MODE", label.haveBeenShared());
        displayManager.openScreen(Controller.ScreenID.LABEL_SECURE_LINK_SCREEN, bundle);
    }

    private void doShareToTv(Label label, LabelOptions device) {
        if (!canPerformAction(label)) {
            return;
        }
        com.gallavio.client.share.intent.impl.ShareToTvHandler.createForLabel(controller.getConnectionProvider(),
                controller.getStorage(), device, label, getSessionInfo()).showShareScreen();
    }

    /**
     * True when the label has been shared or when its origin is anything other than the DEFAULT
     * origin name.
     */
    private boolean isSharedOrNotDefault(Label label) {
        return label.haveBeenShared() || !Labels.Origin.DEFAULT.toString().equals(label.getOrigin());
    }

    /**
     * The connection check runs first, even for a null label.
     */
    private static boolean canPerformAction(Label label) {
        return checkConnection() && label != null;
    }

    private void addItemsAfterIntroduction(Vector<Long> itemIds, Label label, boolean flag) {
        doAddItemsToLabel(itemIds, label, flag);
    }

    private static void onLeaveConfirmed(Label label, Runnable onLeft) {
        performLeaveLabel(label, onLeft);
    }

    private static void onDeleteConfirmed(Label label, Runnable onDeleted) {
        performDeleteLabel(label, onDeleted, true);
    }

    private void shareAfterIntroduction(Label label) {
        doShareLabel(label);
    }

    /**
     * An unchanged name does nothing. Otherwise the name is set on the label object and
     * renameLabel saves it, provided the connection check passes.
     */
    private static void onFaceNameEntered(Label label, SyncSource sourcePlugin, String name) {
        if (!name.equals(label.getName())) {
            label.setName(name);
            renameLabel(label, sourcePlugin);
        }
    }

    public void createLabelWithItems(List<Long> itemIds, Long targetId, Callback<String> callback) {
        new LabelMergeTask(itemIds, targetId, callback).runAsync();
    }

    public void removeShare(Label label) {
        removeShare(label, null);
    }

    /**
     * The removal happens only from the dialog's confirm action. ${ALBUM_NAME} in the message is
     * filled with the label's name, and cancel passes no action.
     */
    public void removeShare(Label label, Runnable onRemoved) {
        if (!canPerformAction(label)) {
            return;
        }
        Runnable confirmAction = () -> performRemoveShare(label, onRemoved);
        String message = StringUtil.replaceAllOccurrences(localization.getString("share_label_remove_message"), "${ALBUM_NAME}",
                label.getName());
        controller.getConnectionProvider().showMultiChoiceDialog(screen, message, confirmAction,
                localization.getString("share_label_remove_action"), null, localization.getString("dialog_cancel"),
                0L);
    }

    /**
     * Only connectivity is checked; the id list goes unchecked to the sync service when the user
     * confirms.
     */
    public void removeShares(List<Long> labelIds, Runnable onRemoved) {
        if (!checkConnection()) {
            return;
        }
        controller.getConnectionProvider().showMultiChoiceDialog(screen,
                localization.getString("share_label_remove_multiple_message"),
                () -> performRemoveShares(labelIds, onRemoved), localization.getString("share_label_remove_action"),
                null, localization.getString("dialog_cancel"), 0L);
    }

    public void renameLabel(Label label) {
        renameLabel(label, sourcePlugin);
    }

    public void addItemToLabel(Long itemId, Label label) {
        if (!canPerformAction(label)) {
            return;
        }
        PlatformLocator.getSyncService().removeItemFromLabel(itemId, label, sourcePlugin);
    }

    /**
     * trackShare is called as soon as showIntroduction returns, whether or not the continuation
     * has run yet.
     */
    public void openSecureLink(Label label) {
        if (!canPerformAction(label)) {
            return;
        }
        Runnable action = () -> openSecureLinkAfterIntroduction(label);
        IntroduceYourselfUtil.create().showIntroduction(screen, 126, action,
                IntroduceYourselfUtil.createActionOnLabelParams(label.getLabelType()));
        trackShare(label);
    }

    /**
     * Same pattern as openSecureLink, with the start event tracked right after showIntroduction
     * returns.
     */
    public void shareToTv(Label label, LabelOptions device) {
        if (!canPerformAction(label)) {
            return;
        }
        Runnable action = () -> shareToTvAfterIntroduction(label, device);
        IntroduceYourselfUtil.create().showIntroduction(screen, 126, action,
                IntroduceYourselfUtil.createActionOnLabelParams(label.getLabelType()));
        trackShareToTvStarted();
    }

    public void addItemsToLabel(Vector<Long> itemIds, Label label, boolean flag) {
        if (!canPerformAction(label)) {
            return;
        }
        // An id of -1 skips the lookup and uses the given object as is. Any other id is reloaded
        // from Labels, so the shared and origin checks see the stored values.
        if (label.getId() != -1L) {
            Label storedLabel = new Labels().getLabelById(label.getId());
            // Shared or non-default labels require the user to introduce themselves first
            if (isSharedOrNotDefault(storedLabel)) {
                Runnable action = () -> addItemsAfterIntroduction(itemIds, storedLabel, flag);
                IntroduceYourselfUtil.create().showIntroduction(screen, 128, action,
                        IntroduceYourselfUtil.createActionOnLabelParams(label.getLabelType()));
                return;
            }
            // A stored, unshared label with the default origin replaces the argument, so
            // doAddItemsToLabel works on the stored copy.
            label = storedLabel;
        }
        doAddItemsToLabel(itemIds, label, flag);
    }

    /**
     * The message key is chosen by label-type suffix, and leaving happens only from the timed
     * dialog's confirm action.
     */
    public void leaveLabel(Label label, Runnable onLeft) {
        if (!canPerformAction(label)) {
            return;
        }
        String message = StringUtil.replaceAllOccurrences(
                localization.getStringForSuffix("message_leave_label", label.getLabelType()), "${LABEL_NAME}",
                label.getName());
        Runnable confirmAction = () -> onLeaveConfirmed(label, onLeft);
        controller.getConnectionProvider().showTimedDialog(screen, message, confirmAction, null, 0L);
    }

    /**
     * Picks the message and button keys before asking for confirmation. The base message is the
     * shared variant when the stored row's set_id is not -1. Highlight replaces it, and face
     * replaces that in turn. The confirm button reads delete_label_confirm_delete only for a label
     * that is neither face nor highlight; otherwise it reads common_discard. For example, a shared
     * highlight face gets sourcefilteredview_delete_face with common_discard. The message key then
     * gets the source-type suffix.
     */
    public void deleteLabel(Label label, Runnable onDeleted) {
        if (!canPerformAction(label)) {
            return;
        }
        Record record = Controller.getInstance().getLabels().getLabelRow(label.getId());
        String messageKey = record.getLong(record.getColumnIndex("set_id")) != -1L
                ? "sourcefilteredview_delete_shared"
                : "sourcefilteredview_delete";
        boolean highlight = label.isHighlight();
        String confirmKey = "common_discard";
        String nonFaceConfirmKey;
        if (highlight) {
            messageKey = "sourcefilteredview_delete_highlight";
            nonFaceConfirmKey = "common_discard";
        } else {
            nonFaceConfirmKey = "delete_label_confirm_delete";
        }
        if (label.isFace()) {
            messageKey = "sourcefilteredview_delete_face";
        } else {
            confirmKey = nonFaceConfirmKey;
        }
        String message = StringUtil.replaceAllOccurrences(
                localization.getStringForSuffix(messageKey, sourcePlugin.getSourceType()), "${LABEL_NAME}",
                label.getName());
        Runnable confirmAction = () -> onDeleteConfirmed(label, onDeleted);
        String confirmText = localization.getString(confirmKey);
        String cancelText = localization.getString("delete_label_cancel_delete");
        dialogManager.showConfirmation(screen, null, message, confirmText, confirmAction, cancelText, null);
    }

    /**
     * Protected so subclasses can supply a different media provider for the link and TV share
     * paths.
     */
    protected MediaApi getSessionInfo() {
        return ProviderFactory.getMediaProvider();
    }

    /**
     * Same introduction pattern as openSecureLink, with tracking done when the introduction is
     * requested.
     */
    public void shareLabel(Label label) {
        if (!canPerformAction(label)) {
            return;
        }
        Runnable action = () -> shareAfterIntroduction(label);
        IntroduceYourselfUtil.create().showIntroduction(screen, 126, action,
                IntroduceYourselfUtil.createActionOnLabelParams(label.getLabelType()));
        trackShare(label);
    }

    public LabelActionController(Controller controller, SyncSource sourcePlugin, BaseScreen screen,
            MessageResolver localization, DialogHelper dialogManager, ScreenNavigator displayManager) {
        this.controller = controller;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.localization = localization;
        this.dialogManager = dialogManager;
        this.displayManager = displayManager;
    }
}
