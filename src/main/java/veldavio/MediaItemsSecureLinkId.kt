/*
 * Identifies a set of remote media items for secure-link calls; equality and hashing use only
 * remoteIds, setId and description, each of which may be null.
 */
package veldavio

import app.securelink.ItemId

class MediaItemsSecureLinkId(
    val remoteIds: List<Long>?,
    val setId: Long?,
    val description: String?
) : ItemId {

    override fun getSharedUrl(): String? {
        return sharedUrl
    }

    private var sharedUrl: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaItemsSecureLinkId) return false

        if (remoteIds != other.remoteIds) return false
        if (setId != other.setId) return false
        if (description != other.description) return false

        return true
    }

    /**
     * Combines the three fields with multiplier 31, counting a null field as 0, so equal instances
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = remoteIds?.hashCode() ?: 0
        result = 31 * result + (setId?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MediaItemsSecureLinkId(remoteIds=$remoteIds, setId=$setId, description=$description)"
    }
}
