/*
 * Removes items from a label after telling the user with a toast. Joined labels take item guids
 * directly and go through the injected label operations. Other labels take local ids, which are
 * converted to guids through the source plugin's table. Localization and the toast-showing
 * navigator come from the Controller singleton in both constructors.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.StringUtil;

import app.mediametadata.MediaMetadataUtils;

import java.util.List;
import java.util.Vector;

import app.localization.MessageResolver;

import app.dialog.PlatformLocator;

import app.plugins.SyncSource;

import app.display.ScreenNavigator;
import app.display.BaseScreen;

public class RemoveFromLabelHandler {
    private final SyncSource sourcePlugin;
    private final MessageResolver localization;
    private final ScreenNavigator displayManager;
    private final LabelActionListener3 labelOperations;

    /**
     * Uses the platform sync service as the label operations.
     */
    public RemoveFromLabelHandler(SyncSource sourcePlugin) {
        this(sourcePlugin, PlatformLocator.getSyncService());
    }

    private static String removeItemsLogMessage() {
        return "handleRemoveItemsFromLabel";
    }

    public void removeJoinedLabelItems(List<String> itemGuids, Label label, BaseScreen screen) {
        // The quantity string is chosen by the source-type suffix and the number of guids.
        String message = localization.getQuantityStringWithSuffix("remove_from_joined_label_adding_toast",
                sourcePlugin.getSourceType(), itemGuids.size());
        displayManager.showToast(message);
        labelOperations.removeStringItems(itemGuids, label, sourcePlugin);
    }

    /**
     * The toast wording depends on shared state, count and origin. Removal goes through
     * PlatformLocator.getSyncService(), not the injected field.
     */
    public void removeItemsFromLabel(Vector<Long> itemIds, Label label, BaseScreen screen) {
        if (com.gallavio.util.Logger.isLoggable(3)) {
            com.gallavio.util.Logger.trace("RemoveFromLabelHandler", () -> removeItemsLogMessage());
        }
        String message;
        if (label.haveBeenShared()) {
            message = localization.getQuantityStringWithSuffix("remove_from_shared_label_adding_toast",
                    sourcePlugin.getSourceType(), itemIds.size());
        } else {
            // Three ids select the multi text with ${N} set to 3; one id, or none, selects single.
            String quantity = itemIds.size() > 1 ? "multi" : "single";
            String sourceType = sourcePlugin.getSourceType();
            String origin = label.getOrigin();
            message = StringUtil.replaceAllOccurrences(
                    localization.getStringWithFallback("remove_from_label_adding_toast", quantity, sourceType, origin),
                    "${N}", String.valueOf(itemIds.size()));
        }
        // Both branches end with ${LABEL_NAME} filled from the label.
        String toast = StringUtil.replaceAllOccurrences(message, "${LABEL_NAME}", label.getName());
        displayManager.showToast(toast);
        // Guids are looked up from the ids in the source plugin's table before the removal
        // request.
        Vector<String> itemGuids = MediaMetadataUtils.getGuidsByIdVector(itemIds, sourcePlugin.getTable());
        PlatformLocator.getSyncService().removeStringItems(itemGuids, label, sourcePlugin);
    }

    public RemoveFromLabelHandler(SyncSource sourcePlugin, LabelActionListener3 labelOperations) {
        this.sourcePlugin = sourcePlugin;
        localization = Controller.getInstance().getStorage();
        displayManager = Controller.getInstance().getConnectionProvider();
        this.labelOperations = labelOperations;
    }
}
