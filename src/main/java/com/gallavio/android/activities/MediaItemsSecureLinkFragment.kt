/*
 * Lets the user manage a secure link for a set of media items. It reads optional remote ids, set
 * id and description from its arguments, which MediaItemsSecureLinkScreen writes only when
 * present. It builds the view model around a MediaSharedLinkManager and offers no members list.
 */
package com.gallavio.android.activities

import androidx.recyclerview.widget.RecyclerView
import app.collection.NamedItem
import app.factory.ServiceProvider
import app.securelink.ItemId
import app.securelink.SecureLinkViewModel
import veldavio.MediaItemsSecureLinkId
import veldavio.MediaSharedLinkManager

class MediaItemsSecureLinkFragment : SecureLinkFragment() {
    /**
     * Null when the key is absent.
     */
    private val description: String?
        get() {
            val arguments = requireArguments()
            return if (arguments.containsKey(ARGUMENT_DESCRIPTION)) arguments.getString(
                ARGUMENT_DESCRIPTION
            ) else null
        }

    /**
     * Null when the key is absent. Otherwise the array is copied into a List, for example [5, 9]
     * becomes listOf(5, 9).
     */
    private val remoteIds: List<Long>?
        get() {
            val arguments = requireArguments()
            return if (!arguments.containsKey(ARGUMENT_REMOTE_IDS)) null else arguments.getLongArray(
                ARGUMENT_REMOTE_IDS
            )?.toList()
        }

    /**
     * The containsKey check keeps a missing set id as null instead of 0.
     */
    private val setId: Long?
        get() {
            val arguments = requireArguments()
            return if (arguments.containsKey(ARGUMENT_SET_ID)) arguments.getLong(ARGUMENT_SET_ID) else null
        }

    /**
     * Server caps are fetched once for the manager and again for the view model.
     */
    override fun createViewModel(): SecureLinkViewModel {
        val repository = ServiceProvider.getMediaClient()
        val sharedMediaLinksRepository = ServiceProvider.getDorleVanClient()
        val serverCaps = ServiceProvider.getServerCaps()
        val manager = MediaSharedLinkManager(repository, sharedMediaLinksRepository, serverCaps)
        return SecureLinkViewModel(manager, ServiceProvider.getServerCaps())
    }

    override fun getSharedItem(): ItemId {
        return MediaItemsSecureLinkId(remoteIds, setId, description)
    }

    override fun getErrorTitle(): String {
        return "MediaItemsSecureLinkFragment"
    }

    /**
     * Returning null is allowed by the nullable return type of the base method.
     */
    override fun createMembersAdapter(members: List<NamedItem>): RecyclerView.Adapter<MemberViewHolder>? {
        return null // No members list for media items.
    }

    companion object {
        /**
         * Keys written by MediaItemsSecureLinkScreen.fillArguments.
         */
        const val ARGUMENT_REMOTE_IDS = "ARGUMENT_REMOTE_IDS"
        const val ARGUMENT_SET_ID = "ARGUMENT_SET_ID"
        const val ARGUMENT_DESCRIPTION = "ARGUMENT_DESCRIPTION"
    }
}
