/*
 * Displays CroutonContent as a Crouton inside an activity. show and hide hop to the UI thread;
 * showOnUiThread cancels every queued crouton, builds a new one with createCrouton, logs it and
 * shows it. createCrouton fills a custom layout, attaches it to a tagged anchor view when one
 * exists, and wires the body and close clicks to the filter checks on BaseScreen activities.
 */
package crouton

import android.app.Activity
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ethiotelecom.androidsync.R
import com.gallavio.client.ui.CroutonContent
import com.gallavio.util.Logger
import app.display.BaseScreen
import de.keyboardsurfer.android.widget.crouton.Configuration
import de.keyboardsurfer.android.widget.crouton.Crouton

class CroutonManager : CroutonApi {
    private val tag = "CroutonManager"

    private fun onCroutonClick(
        activity: Activity, croutonContent: CroutonContent,
        crouton: Crouton, view: View
    ) {
        // On activities that are not BaseScreen the click does nothing.
        if (activity is BaseScreen) {
            // The crouton is hidden only when the primary filter passes.
            if (croutonContent.passesPrimaryFilter(activity)) {
                crouton.hide()
            }
        }
    }

    private fun onCloseClick(
        activity: Activity, croutonContent: CroutonContent,
        crouton: Crouton, view: View
    ) {
        // Outside BaseScreen activities the close button does nothing.
        if (activity is BaseScreen) {
            // The secondary filter's result is not used. The close button always hides the crouton.
            croutonContent.passesSecondaryFilter(activity)
            crouton.hide()
        }
    }

    private fun clearCroutons() {
        Crouton.cancelAllCroutons()
    }

    private fun showOnUiThread(croutonContent: CroutonContent, activity: Activity) {
        // Clear the croutons already queued before showing a new one
        Crouton.cancelAllCroutons()

        val crouton: Crouton = createCrouton(croutonContent, activity)
        // The log text is built inside a lambda passed to Logger.info.
        Logger.info(tag) { buildLogMessage(croutonContent) }
        crouton.show()
    }

    private fun buildLogMessage(croutonContent: CroutonContent): String {
        val sb = StringBuilder()
        sb.append("Showing crouton with message: ")
            .append(croutonContent.message)
            .append(" Title:")
            .append(croutonContent.title)
        return sb.toString()
    }

    override fun show(croutonContent: CroutonContent, activity: Activity) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, since
        // views must be touched on that thread.
        activity.runOnUiThread { showOnUiThread(croutonContent, activity) }
    }

    override fun hide(activity: Activity) {
        activity.runOnUiThread { clearCroutons() }
    }

    override fun createCrouton(croutonContent: CroutonContent, activity: Activity): Crouton {
        val view = activity.layoutInflater.inflate(R.layout.crouton_custom_layout, null)
        val messageView = view.findViewById<TextView>(R.id.crouton_message)
        val titleView = view.findViewById<TextView>(R.id.crouton_title)
        val imageView = view.findViewById<ImageView>(R.id.crouton_image)
        val cloutonLayout = view.findViewById<LinearLayout>(R.id.crouton_layout)
        val croutonCloseBtn = view.findViewById<ImageView>(R.id.crouton_close_btn)

        // message is always set; title and image become visible only when present, otherwise
        // keeping the layout's own visibility.
        messageView.text = Html.fromHtml(croutonContent.message)
        croutonContent.title?.let {
            titleView.text = Html.fromHtml(it)
            titleView.visibility = View.VISIBLE
        }
        croutonContent.imageResId?.let {
            imageView.setImageResource(it)
            imageView.visibility = View.VISIBLE
        }
        croutonContent.backgroundColor?.let {
            cloutonLayout.setBackgroundColor(it)
        }
        croutonContent.textColor?.let {
            messageView.setTextColor(it)
            titleView.setTextColor(it)
        }
        // Set after setBackgroundColor so the alpha applies to whichever drawable that call left;
        // Drawable alpha runs from 0 to 255.
        cloutonLayout.background.alpha = croutonContent.alpha

        // The anchor is looked up by tag across the whole window's view tree, using the tag string
        // from resources.
        val anchorView = activity.window.decorView.findViewWithTag<ViewGroup>(
            activity.resources.getString(R.string.tag_crouton_anchor)
        )

        // With an anchor the crouton is placed in that ViewGroup, otherwise Crouton.make picks its
        // default place in the activity.
        val crouton: Crouton = if (anchorView != null) {
            Crouton.make(activity, view, anchorView)
        } else {
            Crouton.make(activity, view)
        }

        // Listeners are set after make because they capture this crouton in order to hide it.
        cloutonLayout.setOnClickListener { v ->
            onCroutonClick(activity, croutonContent, crouton, v)
        }

        croutonCloseBtn.setOnClickListener { v ->
            onCloseClick(activity, croutonContent, crouton, v)
        }

        // Configuration with a duration of -1
        crouton.setConfiguration(
            Configuration.Builder().setDuration(-1).build()
        )

        // Returned configured but not shown. Only showOnUiThread calls show().
        return crouton
    }
}
