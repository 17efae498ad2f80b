package com.gallavio.android.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.BaseScreen
import app.localization.MessageResolver
import app.ui.binding.AboutBinding
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.view.ListDividerDecoration
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.ui.common.BasicFragmentActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import config.keys.KeyConstants
import java.text.SimpleDateFormat

class AboutActivity : BasicFragmentActivity(), BaseScreen {

    /**
     * Both lookups wait until first use, so AppInitializer only has to be ready when a string or
     * value is first read, not when the activity is constructed.
     */
    private val localizationLazy by lazy { AppInitializer.getInstance().localization }
    private val customizationLazy by lazy { AppInitializer.getInstance().storage }
    private val customization: Customization get() = customizationLazy
    private val localization: MessageResolver get() = localizationLazy

    /**
     * A null description hides the second text line, and a null intent leaves the row with no
     * click action.
     */
    private data class AboutEntry(
        val title: String,
        val description: String? = null,
        val intent: Intent? = null,
    )

    /**
     * Built on first access in onCreate; the order of this list is the order shown on screen.
     */
    private val entries by lazy {
        listOf(
            createVersionEntry(),
            createCopyrightEntry(),
            createTermsEntry(),
            createPrivacyEntry(),
            createLicensesEntry(),
        )
    }

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.ABOUT_SCREEN_ID

    override fun getUiScreen(): Activity = this

    private lateinit var binding: AboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AboutBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(title)
        }

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AboutActivity)
            addItemDecoration(ListDividerDecoration(this@AboutActivity))
            adapter = EntryAdapter(this@AboutActivity, entries)
        }

        // title of the open source licenses screen
        OssLicensesMenuActivity.setActivityTitle(createLicensesEntry().title)
    }

    /**
     * Up navigation simply closes this activity and returns true to mark the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private val title: String
        get() = localization.getString("aboutscreen_title")

    /**
     * Fills the ${VERSION} placeholder of the localized text with customization.version and puts
     * the filled build timestamp text in the description.
     */
    private fun createVersionEntry(): AboutEntry {
        val version = localization.getString("aboutscreen_version").replace(
            "\${VERSION}",
            "${customization.version}"
        )
        val timestamp = localization.getString("aboutscreen_build_timestamp").replace(
            "\${TIMESTAMP}",
            getBuildTimestamp()
        )
        return AboutEntry(version, timestamp)
    }

    /**
     * Formats KeyConstants.startDate as yyyyMMddHHmmss and then drops the first two digits of the
     * year. This leaves 12 digits in yyMMddHHmmss order.
     */
    private fun getBuildTimestamp(): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        val dateString = dateFormat.format(KeyConstants.startDate).substring(2)
        return dateString
    }

    /**
     * "${'$'}{COPY_RIGHT}" is the literal text ${COPY_RIGHT}, the same placeholder form as the
     * escaped strings in createVersionEntry.
     */
    private fun createCopyrightEntry() = AboutEntry(
        localization.getString("aboutscreen_copy_right").replace(
            "${'$'}{COPY_RIGHT}",
            customization.copyright
        ),
        localization.getString("aboutscreen_copy_right_all_rights_reserved")
    )

    /**
     * The terms and privacy rows open their customization URL in whichever app handles
     * ACTION_VIEW.
     */
    private fun createTermsEntry() = AboutEntry(
        localization.getString("common_lblTermsAndConditions"),
        intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(customization.termsAndConditionsUrl)
        }
    )

    private fun createPrivacyEntry() = AboutEntry(
        localization.getString("common_lblPrivacyPolicy"),
        intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(customization.privacyPolicyUrl)
        }
    )

    /**
     * Called twice: once for the list and once in onCreate, where its title is reused for the
     * license screen.
     */
    private fun createLicensesEntry() = AboutEntry(
        localization.getString("aboutscreen_open_source_licenses"),
        intent = Intent(this, OssLicensesMenuActivity::class.java)
    )

    private class EntryAdapter(
        private val context: Context,
        private val entries: List<AboutEntry>
    ) : RecyclerView.Adapter<EntryAdapter.EntryViewHolder>() {
        // The inflater comes from the passed Context, which here is the activity itself.
        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        private fun launchIntent(intent: Intent, view: View) {
            context.startActivity(intent)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
            val view = inflater.inflate(R.layout.vwaboutentry, parent, false)
            return EntryViewHolder(view)
        }

        // The listener is reset to null for rows without an intent, because a recycled view may
        // still carry the listener of an earlier entry.
        override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
            val entry = entries[position]
            holder.bind(entry)
            entry.intent?.let {
                holder.itemView.setOnClickListener { view -> launchIntent(it, view) }
            } ?: holder.itemView.setOnClickListener(null)
        }

        override fun getItemCount() = entries.size

        class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Looks up both TextViews on every bind, and hides the description view entirely when
             * the entry has none.
             */
            fun bind(entry: AboutEntry) {
                itemView.findViewById<TextView>(R.id.about_entry_title).text = entry.title

                val description = itemView.findViewById<TextView>(R.id.about_entry_description)

                description.text = entry.description
                description.visibility =
                    if (entry.description != null) View.VISIBLE else View.GONE
            }
        }
    }
}
