/*
 * Wraps an add-items-to-label request in a commit action and hands it to the inherited
 * upload-and-notify flow. addToLabel builds an AddToLabelAction holding the item keys, label and
 * source, then passes it with the boolean flag to uploadAndNotify. The action's onCommit asks the
 * platform sync service to add the listed items to the label. onPartialCommit runs the parent
 * handling first and then posts a permanent error notification whose detail text depends on
 * whether a sync error occurred.
 */
package com.gallavio.client.controller;

import app.dialog.PlatformLocator;
import app.plugins.SyncSource;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.Label;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class AddToLabelController extends UploadAndNotifyTrigger {

    public AddToLabelController(final Controller controller) {
        super(controller);
    }

    /**
     * The boolean b is passed straight through to uploadAndNotify as its second argument, so its
     * meaning lies with that method.
     */
    public final void addToLabel(final Vector<Long> itemKeys, final Label label, final boolean b,
                           final SyncSource source) {
        AddToLabelAction commitCommand = new AddToLabelAction(itemKeys, label, source);
        uploadAndNotify(commitCommand, b);
    }


    private class AddToLabelAction extends UploadCompletionAction {

        private final String actionName2 = "AddToLabelAction";
        private Label label;

        public AddToLabelAction(final Vector<Long> itemKeys, final Label label,
                                final SyncSource source) {
            super(source, itemKeys);
            this.label = label;
        }

        @Override
        protected void onCommit() {
            Logger.traceWith(actionName2, () -> commitTag() );

            PlatformLocator.getSyncService().addItemsToLabelFromList(itemIds, label, source);
        }

        private static String commitTag() {
            return "commit";
        }

        @Override
        protected void onPartialCommit(final boolean hasSyncError, final boolean hasLocalErrors) {
            super.onPartialCommit(hasSyncError, hasLocalErrors);

            Logger.debug(actionName2, () -> commitAbortedMessage2());
            showFailure(hasSyncError);
        }

        private static String commitAbortedMessage2() {
            return "Commit aborted";
        }

        private void showFailure(final boolean hasSyncError) {
            String message = settings.getStringForSuffix("add_to_label_failed_notification_details", source.getLabel());
            // The ${ERROR_DETAIL} placeholder in the source-specific template is replaced with the
            // upload-failed text when hasSyncError is true and with the upload-pending text
            // otherwise.
            message = StringUtil.replaceAllOccurrences(message, "${ERROR_DETAIL}",
                            settings.getString(hasSyncError ? "add_to_label_failed_notification_detail_upload_failed"
                                            : "add_to_label_failed_notification_detail_upload_pending"));

            ErrorNotification.create(settings.getStringForSuffix("notification_action_add_to_label", source.getLabel()), message,
                    ErrorNotification.PersistenceType.PERMANENT).post();

        }
    }
}
