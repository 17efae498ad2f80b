package com.gallavio.folder.model

import com.google.gson.annotations.SerializedName as JsonKey
import app.folderutil.CursorList
import java.io.Serializable

/**
 * cursor defaults to null, so it may be left out when building this.
 */
data class FolderGetLinksResponse (
    @field:JsonKey("links") val links: List<FolderLink>,
    @field:JsonKey("cursor") val cursor: String? = null
) : Serializable {

    /**
     * Returns list of FolderLink as CursorList of FolderLink
     *
     * @see CursorList
     * @see FolderLink
     * @see cursor
     *
     * @return list of FolderLinks
     */
    fun createCursorList(): List<FolderLink> {
        // Passes cursor only when present, using the one-argument CursorList otherwise.
        return if (cursor != null) CursorList(links, cursor) else CursorList(links)
    }
}
