/*
 * Turns the result Intent of a label picker into a label action. Each public method checks that
 * the plugin id, item ids and label extras are present, then finds the SyncSource for that plugin
 * id through the controller's task queue. It converts the string item ids to a Vector of Long and
 * passes them on with the optional force flag. addItemsToLabel works with an existing Label object
 * through LabelActionController, while createLabelWithItems passes a new label name to
 * AddToLabelHandler. Every failure is logged and swallowed, so callers get no return value or
 * exception to inspect.
 */
package com.gallavio.android;

import android.content.Intent;

import app.display.BaseScreen;
import app.plugins.SyncSource;

import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.source.Label;
import com.gallavio.util.Logger;

import java.util.List;
import java.util.Vector;

public class ActivityResultUtils {

    /**
     * If an extra is missing, the call ends early with an error log, before the source lookup, so
     * no label is changed. Any exception after the checks is caught below and logged. This
     * includes a ClassCastException on the label extra, a NumberFormatException on an id, or a
     * failure inside the label controller.
     */
    public static void addItemsToLabel(Intent data, BaseScreen lastActiveScreen, Controller controller) {
        try {
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingPluginId());
                return;
            }
            if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingItems());
                return;
            }
            if (!data.hasExtra("RESULT_LABEL_SELECTED")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingLabel());
                return;
            }
            // The default of 0 is never used, because the presence of the extra was checked above.
            int pluginId = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            SyncSource source =
                    controller.getTaskQueue().getSource(pluginId);
            Label selectedLabel = (Label) (data.getSerializableExtra("RESULT_LABEL_SELECTED"));
            Logger.debugWith(ActivityResultUtils.class.getSimpleName(), () -> describeSelectedLabel(selectedLabel));
            List<String> actionItemIds = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            Vector<Long> itemIds = new Vector<>();
            // Ids arrive as decimal strings, so ["12", "40"] becomes [12, 40]. One unparsable
            // entry such as "abc" throws before the controller is built, so none of the items is
            // added.
            for (String id : actionItemIds) {
                itemIds.add(Long.parseLong(id));
            }
            // The flag is optional and is false when the extra is absent.
            boolean forceBWS = data.getBooleanExtra("PARAM_BWS_FORCED", false);
            LabelActionController labelController = new LabelActionController(controller, source, lastActiveScreen);
            labelController.addItemsToLabel(itemIds, selectedLabel, forceBWS);
        } catch (Exception e) {
            Logger.errorWithCause(ActivityResultUtils.class.getSimpleName(), () -> describeAddError(), e);
        }
    }

    /**
     * Uses the same validation and id conversion as addItemsToLabel. The third required extra is
     * the name of a label to create rather than a serialized Label, and AddToLabelHandler also
     * receives the controller's storage and the last active screen.
     */
    public static void createLabelWithItems(Intent data, BaseScreen lastActiveScreen, Controller controller) {
        try {
            if (!data.hasExtra("REFRESHABLE_PLUGIN_ID_PARAM")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingPluginIdForCreate());
                return;
            }
            if (!data.hasExtra("PARAM_ITEMS_TO_ADD")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingItemsForCreate());
                return;
            }
            if (!data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                Logger.errorWith(ActivityResultUtils.class.getSimpleName(), () -> describeMissingCreateLabel());
                return;
            }
            int pluginId = data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0);
            SyncSource source =
                    controller.getTaskQueue().getSource(pluginId);
            String newLabelName = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
            List<String> actionItemIds = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
            Vector<Long> itemIds = new Vector<>();
            for (String id : actionItemIds) {
                itemIds.add(Long.parseLong(id));
            }
            boolean forceBWS = data.getBooleanExtra("PARAM_BWS_FORCED", false);
            AddToLabelHandler logic = new AddToLabelHandler(
                    source,
                    controller,
                    controller.getStorage());
            logic.addItemsToLabelByName(itemIds, newLabelName, forceBWS, lastActiveScreen);
        } catch (Exception e) {
            Logger.errorWithCause(ActivityResultUtils.class.getSimpleName(), () -> describeCreateError(), e);
        }
    }


    /**
     * The describe helpers only build log text, and they are passed as lambdas to the Logger calls
     * above.
     */
    private static String describeMissingPluginId() {
        return "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot " +
                "add items to label";
    }

    private static String describeMissingItems() {
        return "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot add items to label";
    }

    private static String describeMissingLabel() {
        return "LabelPickerScreen.RESULT_LABEL_SELECTED not found in Intent data. Cannot add " +
                "items to label";
    }

    private static String describeSelectedLabel(Label selectedLabel) {
        return "Selected label result: " + selectedLabel;
    }

    private static String describeAddError() {
        return "Error adding items to label";
    }

    private static String describeMissingPluginIdForCreate() {
        return "DisplayManager.REFRESHABLE_PLUGIN_ID_PARAM not found in Intent data. Cannot " +
                "create new label with items";
    }

    private static String describeMissingItemsForCreate() {
        return "PARAM_ITEMS_TO_ADD not found in Intent data. Cannot create new label with items";
    }

    private static String describeMissingCreateLabel() {
        return "LabelPickerScreen.RESULT_CREATE_NEW_LABEL not found in Intent data. Cannot " +
                "create new label with items";
    }

    private static String describeCreateError() {
        return "Error creating new label with items";
    }
}
