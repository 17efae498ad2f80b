/*
 * Identifies a label for secure-link calls by its local, remote and set ids.
 */
package label.securelink

import app.securelink.ItemId

data class LabelSecureLinkId(
    val labelLocalId: Long,
    val labelRemoteId: Long,
    val setId: Long?,
    override val linkDescription: String?
) : ItemId
