/*
 * Shares media links by wrapping the guids in a link intent provider and passing it to a chooser
 * built from the context and from the controller's connection provider and storage. The Disposable
 * returned is the chooser's share result, which is left for the caller to hold.
 */
package app.share

import android.content.Context
import app.media.link.MediaSetLinks
import com.gallavio.client.controller.Controller
import com.gallavio.client.share.intent.impl.LinkIntentProvider
import com.gallavio.client.share.intent.impl.ShareIntentProvider
import com.gallavio.client.share.intent.impl.ShareWithChooser
import io.reactivex.rxjava3.disposables.Disposable

class LinkShareLauncher(private val context: Context, private val controller: Controller) {

    fun shareLinks(guids: List<String>): Disposable {
        val intentProvider: ShareIntentProvider = LinkIntentProvider.create(
                MediaSetLinks.create(guids), context)
        return showIntent(intentProvider)
    }

    private fun showIntent(intentProvider: ShareIntentProvider): Disposable {
        val shareWhitChooser = ShareWithChooser.create(intentProvider, context,
                controller.connectionProvider, controller.storage, controller)
        return shareWhitChooser.share()
    }
}
