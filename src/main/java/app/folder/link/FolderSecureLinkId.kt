/*
 * Identifies a folder for link operations by pairing its id with an optional description.
 */
package app.folder.link

import app.securelink.ItemId

data class FolderSecureLinkId(
  val folderId: Long,
  override val linkDescription: String?
  ) : ItemId {
    override fun description(): String? = linkDescription
  }
