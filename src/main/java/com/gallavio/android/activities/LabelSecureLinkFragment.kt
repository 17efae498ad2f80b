/*
 * Lets the user manage a secure link for one label. The fragment reads its label data from the
 * argument bundle that LabelSecureLinkScreen.fillArguments writes under the companion keys. It
 * builds the view model from service-provider clients and wraps the label in a LabelSecureLinkId.
 * The members list comes from the base fragment and is bound one row per member by
 * LabelMemberAdapter. The current user's row loads the profile photo, and every other row loads a
 * label photo keyed by the remote label id and the member's tag.
 */
package com.gallavio.android.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.collection.NamedItem
import app.factory.ServiceProvider
import app.securelink.ItemId
import app.securelink.SecureLinkViewModel
import com.ethiotelecom.androidsync.R
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.Controller
import com.gallavio.dal.LabelUsersRepository
import com.gallavio.util.StringUtil
import label.securelink.LabelSecureLinkId
import label.securelink.SecureLinkRepository

class LabelSecureLinkFragment : SecureLinkFragment() {
    /**
     * Read from the arguments on every access. Bundle.getLong gives 0 when the key is missing.
     */
    private val remoteLabelId: Long
        get() = requireArguments().getLong(ARGUMENT_LABEL_REMOTE_ID)

    /**
     * A containsKey check comes first so that an absent set reads as null rather than 0, which
     * getLong alone would return.
     */
    private val setId: Long?
        get() {
            val arguments = requireArguments()
            return if (arguments.containsKey(ARGUMENT_SET_ID)) arguments.getLong(
                ARGUMENT_SET_ID
            ) else null
        }

    /**
     * The five clients go into one SecureLinkRepository. The view model gets that repository plus
     * a second getServerCaps() lookup.
     */
    override fun createViewModel(): SecureLinkViewModel {
        val repository = ServiceProvider.getMediaClient()
        val labelRepository = ServiceProvider.getLabelClient()
        val labelsApi = Controller.getInstance().labels
        val serverCaps = ServiceProvider.getServerCaps()
        val labelUsersStore = LabelUsersRepository.getInstance()
        val manager = SecureLinkRepository(
            repository,
            labelRepository,
            labelsApi,
            serverCaps,
            labelUsersStore
        )
        return SecureLinkViewModel(manager, ServiceProvider.getServerCaps())
    }

    /**
     * The name comes from getString and can be null if the screen had no name extra.
     */
    override fun getSharedItem(): ItemId {
        return LabelSecureLinkId(
            requireArguments().getLong(ARGUMENT_LABEL_LOCAL_ID),
            remoteLabelId,
            setId,
            requireArguments().getString(ARGUMENT_LABEL_NAME)
        )
    }

    override fun getErrorTitle(): String {
        return "LabelSecureLinkFragment"
    }

    /**
     * The remote label id is passed as a string because loadLabelPhoto takes it in that form. The
     * user id from the profile helper is what onBindViewHolder compares with each member's tag.
     */
    override fun createMembersAdapter(members: List<NamedItem>): RecyclerView.Adapter<MemberViewHolder> {
        return LabelMemberAdapter(
            members,
            remoteLabelId.toString(),
            ServiceProvider.getProfileHelper(requireContext()).userId,
            ServiceProvider.getConfiguration(),
            requireContext()
        )
    }

    /**
     * Keeps the list it is given, so the row count is fixed to members.size.
     */
    private class LabelMemberAdapter(
        private val members: List<NamedItem>,
        private val labelRemoteId: String,
        private val userId: String,
        private val configuration: Configuration,
        private val context: Context
    ) : RecyclerView.Adapter<MemberViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MemberViewHolder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.singlefamilymember, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val member = members[position]
            // Blank names fall back to NamedItem.getNoNameLabel(), so no row shows an empty name.
            holder.nameView.text =
                if (StringUtil.isNotBlank(member.toString())) member.toString() else NamedItem.getNoNameLabel()
            // A plain equality test on the tag picks the current user's row, for example tag "42"
            // against userId "42".
            if (member.tag == userId) {
                // The current user's own photo is refreshed once after a profile picture update
                val updatedProfile = configuration.isUpdateProfilePicture
                ServiceProvider.getPhotoLoader(context)
                    .loadProfilePhoto(holder.imageView, R.drawable.avatar_profile, updatedProfile)
                // The flag is cleared and notifyChanged is called only when it was set, so later
                // binds pass false and skip the write.
                if (updatedProfile) {
                    configuration.setUpdateProfilePicture(false)
                    configuration.notifyChanged()
                }
            } else {
                ServiceProvider.getPhotoLoader(context)
                    .loadLabelPhoto(
                        labelRemoteId,
                        member.tag,
                        holder.imageView,
                        R.drawable.avatar_profile
                    )
            }

            // Uses GONE rather than INVISIBLE so rows without the badge take no space, and
            // recycled rows are reset on each bind.
            holder.ownerView.visibility = if (member.isSelected) View.VISIBLE else View.GONE
        }

        override fun getItemCount(): Int {
            return members.size
        }
    }

    companion object {
        /**
         * These keys must match the ones LabelSecureLinkScreen writes, or the getters read
         * defaults.
         */
        const val ARGUMENT_SET_ID = "ARGUMENT_SET_ID"
        const val ARGUMENT_LABEL_LOCAL_ID = "ARGUMENT_LABEL_LOCAL_ID"
        const val ARGUMENT_LABEL_REMOTE_ID = "ARGUMENT_LABEL_REMOTE_ID"
        const val ARGUMENT_LABEL_NAME = "ARGUMENT_LABEL_NAME"
    }
}
