/*
 * Installs a certificate transparency provider for the process, but only when the customization
 * flag is on. The provider logs only failed verifications and caches its data on disk. The flag is
 * read lazily, on the first install call.
 */
package com.gallavio.client.controller

import android.content.Context
import com.appmattus.certificatetransparency.CTLogger
import com.appmattus.certificatetransparency.VerificationResult
import com.appmattus.certificatetransparency.cache.AndroidDiskCache
import com.appmattus.certificatetransparency.installCertificateTransparencyProvider
import com.gallavio.util.Logger

class CertificateTransparencyProvider {

    companion object {

        @JvmStatic
        fun install(context: Context, customization: CertificateTransparencyCustomization) {
            // When the flag is false, nothing is installed and connections skip certificate
            // transparency verification.
            if (customization.certificateTransparencyEnabled) {
                installCertificateTransparencyProvider {
                    logger = object : CTLogger {
                        override fun log(host: String, result: VerificationResult) {
                            // Successful and other non-failure results are ignored, so only
                            // failures reach the log.
                            if (result is VerificationResult.Failure) {
                                Logger.errorWith("CertificateTransparency") { "Verification failed for $host: $result" }
                            }
                        }
                    }
                    // The disk cache is built from the context passed to install.
                    diskCache = AndroidDiskCache(context)
                }
            }
        }
    }
}
