/*
 * Base class for link actions. Delete first runs a connectivity check and then a confirmation
 * dialog before calling the subclass's performDelete. Share and open call their subclass hooks
 * directly. The activity is read from the provider each time it is needed, so each call may
 * receive a different activity, or null.
 */
package com.gallavio.dorlevan.ui

import android.app.Activity
import app.display.ScreenNavigator
import app.dialog.DialogHelper
import app.localization.MessageResolver
import com.gallavio.dorlevan.model.MediaSharedLink

abstract class MediaLinkActionHandler(
    private val displayManager: ScreenNavigator,
    private val dialogManager: DialogHelper,
    private val localization: MessageResolver,
    private val activityProvider: () -> Activity?
) : MediaLinkActions {

    // False when the action cannot go on and the no-connection toast applies.
    private fun showNoConnectionToast(): Boolean {
        // Passes the current activity and the localized no-connection message to canHandleIntent
        // and returns that result unchanged.
        return displayManager.canHandleIntent(
            activityProvider(),
            localization.getString("no_connection_toast")
        )
    }

    override fun deleteLink(sharedLink: MediaSharedLink): Boolean {
        // The dialog is shown only when the check returns true; otherwise the method skips
        // straight to its return.
        if (showNoConnectionToast()) {
            // performDelete runs only from the confirm button's callback. The dialog gets no
            // title, and the cancel button gets no action.
            dialogManager.createConfirmObservable(
                activityProvider(),
                null,
                localization.getString("delete_media_shared_link_dialog_confirm_message"),
                localization.getString("delete_media_shared_link_dialog_remove"),
                { performDelete(sharedLink) },
                localization.getString("delete_media_shared_link_dialog_cancel"), null
            )
        }
        // Returns true whether or not the dialog was shown, so the result does not tell callers
        // that a deletion happened.
        return true
    }

    override fun shareLink(sharedLink: MediaSharedLink): Boolean {
        performShare(sharedLink)
        return true
    }

    override fun openLink(sharedLink: MediaSharedLink): Boolean {
        performOpen(sharedLink)
        return true
    }

    /**
     * Subclasses provide the actual delete, share and open work.
     */
    abstract fun performDelete(mediaSharedLinkToDelete: MediaSharedLink)
    abstract fun performShare(mediaSharedLinkToShare: MediaSharedLink)
    abstract fun performOpen(mediaSharedLink: MediaSharedLink)
}
