/*
 * Handles a server action that the client cannot perform by showing a localized confirm dialog.
 * Confirming opens this app's store listing, and cancelling does nothing.
 */
package app.clientaction

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.dialog.DialogHelper
import app.localization.MessageResolver

/**
 * Action initiated by server that the client is not able to execute
 */

public class UnsupportedActionClientAction(
    action: String,
    private val dialogManager: DialogHelper,
    private val localization: MessageResolver,
    private val context: Context
) : ClientAction(action) {

    private fun openMarketPage() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The package name comes from the application context, so the market URI points at this
        // app's own listing.
        intent.setData(Uri.parse("market://details?id=" + this.context.getApplicationContext().getPackageName()))
        this.context.startActivity(intent)
    }

    override fun execute() {
        // The title is null and the cancel callback is empty, so only the confirm button has an
        // effect.
        dialogManager.createConfirmObservable(context,
                null,
                localization.getString("client_action_unsupported_dialog_message"),
                localization.getString("client_action_unsupported_dialog_ok"),
                { openMarketPage() },
                localization.getString("client_action_unsupported_dialog_cancel"),
                { }
        )
    }

}
