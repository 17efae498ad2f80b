/*
 * Hosts LabelSecureLinkFragment. The base SecureLinkScreen calls fillArguments to translate the
 * launching intent's EXTRA_* label values into the fragment's ARGUMENT_* keys before the fragment
 * is added.
 */
package com.gallavio.android.activities

import android.app.Activity
import android.os.Bundle
import app.display.BaseScreen
import com.gallavio.client.controller.Controller

class LabelSecureLinkScreen : SecureLinkScreen(), BaseScreen {

    override fun getScreenId(): Controller.ScreenID =
        Controller.ScreenID.LABEL_SECURE_LINK_SCREEN

    override fun getUiScreen(): Activity =
        this

    override fun fillArguments(inputExtras: Bundle?, outputArguments: Bundle) {
        // A label screen cannot run without extras, so it fails fast instead of building empty
        // arguments.
        if (inputExtras == null) {
            throw UnsupportedOperationException("You are using LabelSecureLinkScreen without a label local id. That is not good.")
        }
        // Both ids fall back to 0 if their extras are missing, since getLong supplies that
        // default.
        val labelLocalId = inputExtras.getLong("EXTRA_LABEL_LOCAL_ID")
        val labelRemoteId = inputExtras.getLong("EXTRA_LABEL_REMOTE_ID")
        // The set id is copied only when present. For example, an intent without EXTRA_SET_ID
        // leaves ARGUMENT_SET_ID unset, so the fragment's setId is null.
        val setId = if (inputExtras.containsKey("EXTRA_SET_ID")) inputExtras.getLong("EXTRA_SET_ID") else null
        val labelName = inputExtras.getString("EXTRA_LABEL_NAME")
        outputArguments.also {
            it.putLong(LabelSecureLinkFragment.ARGUMENT_LABEL_LOCAL_ID, labelLocalId)
            it.putLong(LabelSecureLinkFragment.ARGUMENT_LABEL_REMOTE_ID, labelRemoteId)
            it.putString(LabelSecureLinkFragment.ARGUMENT_LABEL_NAME, labelName)
            if (setId != null) {
                it.putLong(LabelSecureLinkFragment.ARGUMENT_SET_ID, setId)
            }
        }
    }

    override fun createFragment(): SecureLinkFragment {
        return LabelSecureLinkFragment()
    }
}
