/*
 * Lists the actions on a media shared link: delete, share and open. Each one returns a Boolean
 * result.
 */
package com.gallavio.dorlevan.ui

import com.gallavio.dorlevan.model.MediaSharedLink

interface MediaLinkActions {
    fun deleteLink(sharedLink: MediaSharedLink): Boolean
    fun shareLink(sharedLink: MediaSharedLink): Boolean
    fun openLink(sharedLink: MediaSharedLink): Boolean
}
