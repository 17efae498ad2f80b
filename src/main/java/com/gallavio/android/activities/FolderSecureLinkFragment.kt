/*
 * Secure link fragment for folders. It builds the view model on a folder-backed link manager plus
 * the server capabilities, and identifies the shared item from the folder id and name arguments.
 * It supplies no members adapter.
 */
package com.gallavio.android.activities

import androidx.recyclerview.widget.RecyclerView
import app.collection.NamedItem
import app.factory.ServiceProvider
import app.folder.link.FolderLinkManager
import app.folder.link.FolderSecureLinkId
import app.securelink.ItemId
import app.securelink.SecureLinkViewModel

class FolderSecureLinkFragment : SecureLinkFragment() {

    companion object {
        const val ARGUMENT_FOLDER_ID = "ARGUMENT_FOLDER_ID"
        const val ARGUMENT_FOLDER_NAME = "ARGUMENT_FOLDER_NAME"
    }

    override fun createViewModel(): SecureLinkViewModel {
        val folderRepository = ServiceProvider.getFolderClient()
        val secureLinkRepository = FolderLinkManager(folderRepository)
        val serverCaps = ServiceProvider.getServerCaps()
        return SecureLinkViewModel(secureLinkRepository, serverCaps)
    }

    override fun getSharedItem(): ItemId {
        // Reads the arguments placed by FolderSecureLinkScreen.fillArguments; requireArguments
        // throws if the fragment has none, and a missing id reads as 0.
        return FolderSecureLinkId(requireArguments().getLong(ARGUMENT_FOLDER_ID), requireArguments().getString(
            ARGUMENT_FOLDER_NAME))
    }

    override fun getErrorTitle(): String = "FolderSecureLinkFragment"

    override fun createMembersAdapter(members: List<NamedItem>): RecyclerView.Adapter<MemberViewHolder>? {
        return null
    }

}
