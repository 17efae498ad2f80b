package com.gallavio.dynamiclinks

import android.net.Uri
import com.gallavio.util.Logger
import lh.f_2
import lh.h_2
import nh.a_2

class DynamicLinkHelper(private val dynamicLinkCustomization: DynamicLinkCustomization) :
    DynamicLinkGenerator {

    override fun generate(deeplink: String, dynamicLinkHandler: (String) -> Unit) {
        val urlPrefix = dynamicLinkCustomization.urlPrefix
        val iosBundleId = dynamicLinkCustomization.iosBundleId
        val iosAppStoreId = dynamicLinkCustomization.iosAppStoreId

        // All three values are required; if any is empty, no link is built and the handler
        // receives an empty string at once.
        if (urlPrefix.isEmpty() || iosBundleId.isEmpty() || iosAppStoreId.isEmpty()) {
            Logger.info(TAG) { invalidConfigMessage(urlPrefix, iosBundleId, iosAppStoreId) }
            dynamicLinkHandler("")
            return
        }

        with(f_2.c().a()) {
            e(Uri.parse(deeplink))
            c(urlPrefix)
            // Android, iOS and navigation info parameters of the link
            a_2.a(this) { it.a() }
            a_2.b(this, iosBundleId) { iosParameters ->
                iosParameters.b(iosAppStoreId)
                a_2.c(this) { it.b(true) }
                iosParameters.a()
            }
            // The handler is called later, exactly once, from either the success or the failure
            // listener.
            with(a()) {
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

    private fun invokeHandler(handler: (String) -> Unit, result: h_2) {
        // The handler gets the string form of the result's r() value.
        handler(result.r().toString())
    }

    private fun onGenerateFailure(handler: (String) -> Unit, exception: Exception) {
        // On failure the error is logged and the handler receives an empty string, matching the
        // not-configured case.
        Logger.errorWithCause(TAG, { generateErrorMessage() }, exception)
        handler("")
    }

    private fun generateErrorMessage(): String = "Error generating short link"

    companion object {
        private const val TAG = "DynamicLinkHelper"
    }
}
