package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.StringUtil;

import items.ItemsHelper;

import java.util.List;
import java.util.Vector;

import localization.Localization;

import platform.PlatformFactory;

import app.plugins.SyncSource;

import ui.DisplayManager;
import ui.Screen;

/**
 * Shows a toast and then removes items from a label through label operations.
 */
public class RemoveFromLabelHandler {
    private final SyncSource sourcePlugin;
    private final Localization localization;
    private final DisplayManager displayManager;
    private final LabelOperations labelOperations;

    public RemoveFromLabelHandler(SyncSource sourcePlugin) {
        this(sourcePlugin, PlatformFactory.getLabelOperations());
    }

    private static String removeItemsLogMessage() {
        return "handleRemoveItemsFromLabel";
    }

    /**
     * The toast is shown before the removal, and only the injected labelOperations is used.
     */
    public void removeJoinedLabelItems(List<String> itemGuids, Label label, Screen screen) {
        String message = localization.getQuantityString("remove_from_joined_label_adding_toast",
                sourcePlugin.getSourceType(), itemGuids.size());
        displayManager.showToast(screen, message);
        labelOperations.removeItemsFromLabel(itemGuids, label, sourcePlugin);
    }

    /**
     * The toast wording depends on shared state, count and origin. Removal goes through
     * PlatformFactory.getLabelOperations(), not the injected field.
     */
    public void removeItemsFromLabel(Vector<Long> itemIds, Label label, Screen screen) {
        if (com.gallavio.util.Logger.isLoggable(3)) {
            com.gallavio.util.Logger.trace("RemoveFromLabelHandler", () -> removeItemsLogMessage());
        }
        String message;
        if (label.haveBeenShared()) {
            message = localization.getQuantityString("remove_from_shared_label_adding_toast",
                    sourcePlugin.getSourceType(), itemIds.size());
        } else {
            // Zero or one item picks single, two or more picks multi. For example, 3 items gives
            // multi with ${N} replaced by 3.
            String quantity = itemIds.size() > 1 ? "multi" : "single";
            String sourceType = sourcePlugin.getSourceType();
            String origin = label.getOrigin();
            message = StringUtil.replaceAll(
                    localization.getStringForVariants("remove_from_label_adding_toast", quantity, sourceType, origin),
                    "${N}", String.valueOf(itemIds.size()));
        }
        String toast = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
        displayManager.showToast(screen, toast);
        Vector<String> itemGuids = ItemsHelper.toGuids(itemIds, sourcePlugin.getMetadataTable());
        PlatformFactory.getLabelOperations().removeItemsFromLabel(itemGuids, label, sourcePlugin);
    }

    /**
     * Localization and display manager always come from the Controller singleton.
     */
    public RemoveFromLabelHandler(SyncSource sourcePlugin, LabelOperations labelOperations) {
        this.sourcePlugin = sourcePlugin;
        localization = Controller.getInstance().getStorage();
        displayManager = Controller.getInstance().getConnectionProvider();
        this.labelOperations = labelOperations;
    }
}
