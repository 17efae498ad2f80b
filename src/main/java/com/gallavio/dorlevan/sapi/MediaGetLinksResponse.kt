/*
 * Holds one page of shared media links from the list endpoint, along with an optional cursor that
 * the server returns with the page.
 */
package com.gallavio.dorlevan.sapi

import app.folderutil.CursorList
import com.gallavio.dorlevan.model.MediaSharedLink
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MediaGetLinksResponse(
    @SerializedName("links") val links: List<MediaSharedLink>,
    @SerializedName("cursor") val cursor: String? = null
) : Serializable {
    fun createCursorList(): List<MediaSharedLink> {
        // The cursor goes to CursorList only when it is present; when it is null, the one-argument
        // constructor is used instead.
        return if (cursor != null) {
            CursorList(links, cursor)
        } else {
            CursorList(links)
        }
    }
}
