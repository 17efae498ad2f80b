/*
 * Turns a deeplink into a Firebase short dynamic link, using the prefix and iOS values from a
 * DynamicLinkCustomization, and hands the result to a caller-supplied callback. The callback
 * always receives a string: the short link on success, or an empty string when the configuration
 * is incomplete or generation fails. Callers must therefore treat an empty string as no link.
 */
package com.gallavio.dynamiclinks

import android.net.Uri
import com.gallavio.util.Logger
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

class DynamicLinkHelper(private val dynamicLinkCustomization: DynamicLinkCustomization) :
    DynamicLinkGenerator {

    override fun generate(deeplink: String, dynamicLinkHandler: (String) -> Unit) {
        val urlPrefix = dynamicLinkCustomization.urlPrefix
        val iosBundleId = dynamicLinkCustomization.iosBundleId
        val iosAppStoreId = dynamicLinkCustomization.iosAppStoreId

        // If any one value is empty, generation stops here and the handler is called synchronously
        // with an empty string. Otherwise the handler runs later, from a listener on the
        // asynchronous build task.
        if (urlPrefix.isEmpty() || iosBundleId.isEmpty() || iosAppStoreId.isEmpty()) {
            Logger.info(TAG) { invalidConfigMessage(urlPrefix, iosBundleId, iosAppStoreId) }
            dynamicLinkHandler("")
            return
        }

        with(FirebaseDynamicLinks.getInstance().createDynamicLink()) {
            setLink(Uri.parse(deeplink))
            setDomainUriPrefix(urlPrefix)
            // Android, iOS and navigation info parameters of the link
            setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
            setIosParameters(DynamicLink.IosParameters.Builder(iosBundleId).setAppStoreId(iosAppStoreId).build())
            // Forced redirect is turned on, which skips the intermediate preview page when the
            // link is opened.
            setNavigationInfoParameters(DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build())
            with(buildShortDynamicLink()) {
                addOnSuccessListener { invokeHandler(dynamicLinkHandler, it) }
                addOnFailureListener { onGenerateFailure(dynamicLinkHandler, it) }
            }
        }
    }

    private fun invalidConfigMessage(
        urlPrefix: String,
        iosBundleId: String,
        iosAppStoreId: String
    ) = "Dynamic link not configured or bad configuration: urlPrefix=$urlPrefix, iosBundleId=$iosBundleId, iosAppStoreId=$iosAppStoreId"

    private fun invokeHandler(handler: (String) -> Unit, result: ShortDynamicLink) {
        // The handler gets the string form of the short link.
        handler(result.shortLink.toString())
    }

    private fun onGenerateFailure(handler: (String) -> Unit, exception: Exception) {
        // The message is built lazily inside a lambda, and the handler is still called so the
        // caller is not left waiting.
        Logger.errorWithCause(TAG, { generateErrorMessage() }, exception)
        handler("")
    }

    private fun generateErrorMessage(): String = "Error generating short link"

    companion object {
        private const val TAG = "DynamicLinkHelper"
    }
}
