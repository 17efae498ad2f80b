/*
 * Shows a mixed list of folders and files, each row with its own overflow action menu.
 * `getItemViewType` sorts each entry into view type 0 for folders and 1 for files, and `delegates`
 * maps those types to the folder and file delegates. Each delegate inflates its row, fills in text
 * and image, and rebuilds the row's menu on every bind. The folder menu also depends on
 * `premiumFeatureHookStatus`, which a background subscription keeps up to date and which is read
 * only at bind time.
 */
package com.gallavio.folders.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.ActionMenuView
import app.localization.MessageResolver
import com.ethiotelecom.androidsync.R
import com.gallavio.client.customization.Customization
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.util.RxUtils
import imaging.ItemImageHelper
import io.reactivex.rxjava3.schedulers.Schedulers
import premium.PremiumTitleFormatter
import secureshare.SecureShareFolderFeatureCompat
import ui.delegate.DelegateAdapter

/**
 * The adapter listing folder and file entries, each with its own context menu
 */
class FoldersAdapter(
    entries: List<FoldersViewRepository.Entry>,
    val context: Context,
    val itemClickHandler: (FoldersViewRepository.FileEntry) -> Unit,
    val folderClickHandler: (FoldersViewRepository.FolderEntry) -> Unit,
    val folderEntryMenuCallback: FolderEntryMenuCallback?,
    val fileEntryMenuCallback: ItemPredicates?,
    private val customization: Customization,
    val localization: MessageResolver,
    val itemImageHelper: ItemImageHelper,
    secureShareFolderFeatureCompat: SecureShareFolderFeatureCompat,
) : DelegateAdapter<SelectableEntryViewHolder>() {

    /**
     * Every delegate and the item count index this list by adapter position, so it must only
     * change through `setEntries`, which also refreshes the views.
     */
    var entries: List<FoldersViewRepository.Entry> = entries
        private set

    /**
     * Assumes the feature is unsupported until the hook reports otherwise, so secure share items
     * stay hidden for rows bound before the first emission.
     */
    private var premiumFeatureHookStatus: PremiumFeatureHookStatus =
        PremiumFeatureHookStatus.FeatureNotSupported

    /**
     * Later status changes only overwrite the field and trigger no refresh. Rows already bound
     * keep their old menu until they are bound again.
     */
    init {
        secureShareFolderFeatureCompat.observeHookStatus()
            .startWithItem(premiumFeatureHookStatus)
            .distinctUntilChanged()
            .subscribeOn(Schedulers.io())
            .subscribe({ premiumFeatureHookStatus = it }, RxUtils.logError)
    }

    private val folderDelegate = object : Delegate<FolderBasicViewHolder, SelectableEntryViewHolder>() {
        override fun createItem(parent: ViewGroup): FolderBasicViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.view_folder_basic, parent, false)
            return FolderBasicViewHolder(view)
        }

        override fun bindItem(holder: FolderBasicViewHolder, position: Int) {
            // The cast relies on `getItemViewType` sending only `FolderEntry` positions to this
            // delegate (type 0).
            val entry = this@FoldersAdapter.entries[position] as FoldersViewRepository.FolderEntry
            holder.titleView.text = entry.name
            // The localized template holds a literal `${DATE}` placeholder. The backslash stops
            // Kotlin from treating it as string interpolation, and the formatted date is put in
            // its place.
            holder.subtitleView.text = localization.getString("folders_modified_date")
                .replace("\${DATE}", localization.formatTime(entry.date))
            holder.imageView.setImageResource(if (entry.isShared) R.drawable.ic_shared_folder_default else R.drawable.ic_folder_default)
            // The listener is set again on every bind so that a recycled holder reports the entry
            // now at this position.
            holder.rootView.setOnClickListener { folderClickHandler(entry) }
            setupFolderMenu(holder.menuView, entry)
        }
    }

    private fun setupFileMenu(
        actionMenu: ActionMenuView,
        entry: FoldersViewRepository.FileEntry
    ) {
        // Holders are recycled, so the menu is emptied first; inflating again without this would
        // add a second copy of every item.
        actionMenu.menu.clear()
        val callback = fileEntryMenuCallback
        // With no callback the menu is hidden and given no items.
        if (callback == null) {
            actionMenu.visibility = View.GONE
            return
        }
        SupportMenuInflater(context).inflate(
            R.menu.menu_folders_file_entry,
            actionMenu.menu
        )

        actionMenu.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuModeChange(menu: MenuBuilder) {}
            // Returns the callback's Boolean as the menu's handled flag; ids not listed fall
            // through to false.
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                return when(item.itemId) {
                    R.id.menuid_download -> callback.canShare(entry)
                    R.id.menuid_rename -> callback.canRename(entry)
                    R.id.menuid_delete -> callback.canDelete(entry)
                    R.id.menuid_move_to_folder -> callback.canCreate(entry)
                    R.id.menuid_remove_from_folder -> callback.canSearch(entry)

                    else -> false
                }
            }
        })
    }

    private fun setupFolderMenu(
        actionMenu: ActionMenuView,
        entry: FoldersViewRepository.FolderEntry
    ) {
        // This check comes before `clear`, so a hidden folder menu keeps whatever items it already
        // had.
        val callback = folderEntryMenuCallback
        if (callback == null) {
            actionMenu.visibility = View.GONE
            return
        }
        actionMenu.menu.clear()
        SupportMenuInflater(context).inflate(
            R.menu.menu_folders_folder_entry,
            actionMenu.menu
        )

        // Status handling runs before the shared check on purpose. The promoted-plan branch calls
        // `findItem` on both secure items and uses the results directly, so both must still be in
        // the inflated menu at that point.
        when (premiumFeatureHookStatus) {
            PremiumFeatureHookStatus.FeatureNotSupported,
            PremiumFeatureHookStatus.Disabled -> {
                // If the feature isn't supported or is disabled, hide the secure share options
                actionMenu.menu.removeItem(
                    R.id.menuid_share_link_folder_with_options
                )
                actionMenu.menu.removeItem(
                    R.id.menuid_share_manage_link_folder_with_options
                )
            }

            // `PremiumTitleFormatter` restyles the localized titles rather than hiding the items;
            // which item survives is decided below by the folder's shared state.
            PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan -> {
                // Replace names of appropriate menu items with highlited values
                actionMenu.menu.findItem(R.id.menuid_share_link_folder_with_options).title =
                    PremiumTitleFormatter.format(context.getString(R.string.common_share_link_securily), context)
                actionMenu.menu.findItem(R.id.menuid_share_manage_link_folder_with_options).title =
                    PremiumTitleFormatter.format(context.getString(R.string.common_edit_link_securily), context)
            }

            else -> {
                // There is nothing to change here
            }
        }
        // if this folder is shared (has a public link), remove the ability
        // to deploy another public link. Otherwise remove ability to delete link
        // since it doesn't exist
        if (entry.isShared) {
            // For example, a shared folder under `Disabled` already lost both secure items above,
            // so this removal finds no item and leaves the menu unchanged.
            actionMenu.menu.removeItem(R.id.menuid_share_link_folder_with_options)
        } else {
            actionMenu.menu.removeItem(R.id.menuid_share_manage_link_folder_with_options)
        }
        // Links can only be deleted on shared folders. A non-shared folder under
        // `FeatureActivatableByPromotedPlan` ends up with the retitled "share securely" item but
        // no manage or delete link items.
        if (!entry.isShared) {
            actionMenu.menu.removeItem(R.id.menuid_delete_link_folder)
        }

        actionMenu.peekMenu().setCallback(object : MenuBuilder.Callback {
            override fun onMenuModeChange(menu: MenuBuilder) {}
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                // `openSecureLink` gets false for creating a new secure link and true for managing
                // an existing one.
                return when(item.itemId) {
                    R.id.menuid_delete_folder -> callback.openTrash(entry)
                    R.id.menuid_rename_folder -> callback.rename(entry)
                    R.id.menuid_delete_link_folder -> callback.deleteLink(entry)
                    R.id.menuid_share_link_folder -> callback.share(entry)
                    R.id.menuid_share_link_folder_with_options -> callback.openSecureLink(entry, false)
                    R.id.menuid_share_manage_link_folder_with_options -> callback.openSecureLink(entry, true)
                    else -> false
                }
            }
        })
    }

    private val fileDelegate = object : Delegate<FileBasicViewHolder, SelectableEntryViewHolder>() {
        override fun createItem(parent: ViewGroup): FileBasicViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.view_file_basic, parent, false)
            return FileBasicViewHolder(view)
        }

        private fun loadImage(entry: FoldersViewRepository.FileEntry, imageView: ImageView) {
            // Image loading is delegated to `itemImageHelper`, keyed by the numeric guid together
            // with name, media type and etag.
            itemImageHelper.loadItemImage(entry.guid.toLong(), entry.name, entry.mediaType, entry.etag, imageView)
        }

        override fun bindItem(holder: FileBasicViewHolder, position: Int) {
            // Only type 1 positions reach this delegate, which `getItemViewType` gives to every
            // non-folder entry, so the cast holds for any other `Entry` kind.
            val entry = this@FoldersAdapter.entries[position] as FoldersViewRepository.FileEntry
            holder.textView.text = entry.name
            loadImage(entry, holder.imageView)
            holder.rootView.setOnClickListener { itemClickHandler(entry) }
            setupFileMenu(holder.menuView, entry)
        }
    }

    /**
     * The keys must match the values returned by `getItemViewType`. The getter builds a new map on
     * each access.
     */
    override val delegates: Map<Int, Delegate<*, SelectableEntryViewHolder>>
        get() = mapOf(0 to folderDelegate, 1 to fileDelegate)

    override fun getItemCount(): Int = entries.size

    /**
     * For example, entries of [folder, file, file] give view types [0, 1, 1].
     */
    override fun getItemViewType(position: Int): Int =
        if (entries[position] is FoldersViewRepository.FolderEntry) 0 else 1


    /**
     * Replaces the whole list and redraws every row, so menus and the latest hook status are
     * applied again to all visible rows.
     */
    fun setEntries(entries: List<FoldersViewRepository.Entry>) {
        this.entries = entries
        notifyDataSetChanged()
    }

    companion object {
        const val SPAN_COUNT = 8
    }
}
