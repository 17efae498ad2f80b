/*
 * Hosts MediaItemsSecureLinkFragment. It copies the optional media extras from the intent into the
 * fragment's argument keys.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import app.display.BaseScreen
import com.gallavio.client.controller.Controller

class MediaItemsSecureLinkScreen : SecureLinkScreen(), BaseScreen {

    override fun getScreenId(): Controller.ScreenID =
        Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN

    override fun getUiScreen(): Activity =
        this

    override fun fillArguments(inputExtras: Bundle?, outputArguments: Bundle) {
        // Unlike the label screen, missing extras are accepted, and the fragment then gets only
        // the edit-mode flag from the base class.
        if (inputExtras == null) {
            return
        }

        // Each extra is read only if present, so absent values stay absent in the arguments rather
        // than becoming 0 or empty.
        val remoteIds: LongArray? = if (inputExtras.containsKey("EXTRA_REMOTE_IDS")) inputExtras.getLongArray("EXTRA_REMOTE_IDS") else null
        val setId: Long? = if (inputExtras.containsKey("EXTRA_SET_ID")) inputExtras.getLong("EXTRA_SET_ID") else null
        val description: String? = if (inputExtras.containsKey("EXTRA_DESCRIPTION")) inputExtras.getString("EXTRA_DESCRIPTION") else null

        outputArguments.run {
            remoteIds?.let {
                putLongArray(MediaItemsSecureLinkFragment.ARGUMENT_REMOTE_IDS, it)
            }
            setId?.let {
                putLong(MediaItemsSecureLinkFragment.ARGUMENT_SET_ID, it)
            }
            description?.let {
                putString(MediaItemsSecureLinkFragment.ARGUMENT_DESCRIPTION, it)
            }
        }
    }

    override fun createFragment(): SecureLinkFragment {
        return MediaItemsSecureLinkFragment()
    }
}
