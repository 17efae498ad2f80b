/*
 * Handles label actions in a label-filtered items grid. Most actions are forwarded to a
 * LabelActionController built from the same context, source and presenter. Activity results and
 * toggled labels go to an optional event handler. Several handlers fetch the label again by id
 * through a new Labels instance before acting, so the action sees the stored label rather than the
 * object passed in. Actions that open a pick-items screen or a rename prompt first check the
 * connection; the pick-items paths cast the view to LabelPickItemsHandler.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import app.display.OptionsMenuScreen;
import options.LabelOptions;
import app.plugins.SyncSource;
import java.util.Optional;
import views.LabelRenameView;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.view.LabelPickItemsHandler;
import com.gallavio.util.Logger;

import java.util.Vector;

/**
 * Controller for the items grid filtered by label.
 */
public class SourceLabelFilteredViewController extends LabelItemController implements LabelActionListener {


    /**
     * Empty when the constructor gets a null handler; activity results and label toggles are then
     * dropped.
     */
    private final Optional<ActivityEventHandler> montagePlayer;

    private final LabelActionController labelActions;

    public SourceLabelFilteredViewController(Controller context,
                                             OptionsMenuScreen presenter,
                                             SyncSource source,
                                             long currentItemId,
                                             ActivityEventHandler eventHandler) {
        super(context, presenter, source, currentItemId);
        this.montagePlayer = Optional.ofNullable(eventHandler);
        // Shares the context, source and presenter given to the superclass, so forwarded actions
        // act on the same grid.
        this.labelActions = new LabelActionController(context, source, presenter);
    }

    public void addItemsToLabel(Vector<Long> selectedIDs, Label label, boolean isNewLabel) {
        labelActions.addItemsToLabel(selectedIDs, label, isNewLabel);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("SourceLabelFilteredViewController", () -> activityResultMessage(requestCode, resultCode));

        // A missing handler is only logged as an error; the result is dropped and nothing is
        // thrown.
        if (!montagePlayer.isPresent()) {
            Logger.errorWith("SourceLabelFilteredViewController", () -> montageMissingMessage());
        }
        montagePlayer.ifPresent(eventHandler ->
                        deliverActivityResult(requestCode, resultCode, data, eventHandler));
    }

    /**
     * Dynamic string for tracing
     */
    private static String activityResultMessage(int requestCode, int resultCode) {
        return "Calling montage player onActivityResult with requestCode=" + requestCode + " resultCode=" + resultCode;
    }

    /**
     * Dynamic string for tracing
     */
    private static String montageMissingMessage() {
        return "Montage player is not present";
    }

    /**
     * Performs delivery of activity result to event handler
     */
    private static void deliverActivityResult(int requestCode,
                                              int resultCode,
                                              Intent data,
                                              ActivityEventHandler eventHandler) {
        eventHandler.onActivityResult(requestCode, resultCode, data);
    }

    public void renameLabel(Label label) {
        labelActions.renameLabel(label);
    }

    public void assignItemToLabel(Long itemId, Label label) {
        labelActions.addItemToLabel(itemId, label);
    }

    @Override
    public void onLabelOpened(Label label) {
        // The label is fetched again by id so the secure link is built from its stored state.
        Label currentLabel = new Labels().getLabelById(label.getId());
        labelActions.openSecureLink(currentLabel);
    }

    @Override
    public void onLabelUpdated(Label label, LabelOptions updatedOptions) {
        Label currentLabel = new Labels().getLabelById(label.getId());
        labelActions.shareToTv(currentLabel, updatedOptions);
    }

    @Override
    public void onLabelDeleted(Label label) {
        // Offline, nothing happens; otherwise the view must be a LabelPickItemsHandler, or the
        // cast throws ClassCastException.
        if (LabelActionController.checkConnection()) {
            ((LabelPickItemsHandler) view)
                    .launchPickItemsActivity(label, LabelPickItemsHandler.LaunchPickItemOption.ADD_TO);
        }
    }

    @Override
    public void onLabelSelected(Label label) {
        // Same connection check and cast as above, but the pick screen opens in SET_COVER mode.
        if (LabelActionController.checkConnection()) {
            ((LabelPickItemsHandler) view)
                    .launchPickItemsActivity(label, LabelPickItemsHandler.LaunchPickItemOption.SET_COVER);
        }
    }

    @Override
    public void onLabelCreated(Label label) {
        Label currentLabel = new Labels().getLabelById(label.getId());
        labelActions.removeShare(currentLabel);
    }

    @Override
    public void onLabelToggled(Label label, boolean checked) {
        // Checked labels are fetched again by id and unchecked ones are passed as received;
        // nothing is delivered when offline, when there is no view, or when there is no handler.
        if (LabelActionController.checkConnection() && view != null) {
            Label currLabel = checked ? new Labels().getLabelById(label.getId()) : label;
            montagePlayer.ifPresent(eventHandler -> deliverLabel(currLabel, eventHandler));
        }
    }

    /**
     * Performs delivery of label to event handler
     */
    private static void deliverLabel(Label label, ActivityEventHandler eventHandler) {
        eventHandler.onLabelChanged(label);
    }

    @Override
    public void onLabelShared(Label label) {
        Label currentLabel = new Labels().getLabelById(label.getId());
        labelActions.shareLabel(currentLabel);
    }

    @Override
    public void onLabelRemoved(Label label) {
        // deleteLabel receives the label reload as its callback.
        Runnable reloadLabelCallback = this::reloadLabel2;
        labelActions.deleteLabel(label, reloadLabelCallback);
    }

    @Override
    public void promptLabelNameAndRename(Label label) {
        if (LabelActionController.checkConnection()) {
            // A view that is not a LabelRenameView skips the prompt without any message.
            if (view instanceof LabelRenameView) {
                ((LabelRenameView) view).promptLabelNameAndRename(label);
            }
        }
    }
}
