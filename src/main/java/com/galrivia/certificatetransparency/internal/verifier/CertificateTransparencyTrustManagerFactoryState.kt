/*
 * Process-wide holder for an optional TrustManagerFactory and a builder configuration lambda,
 * which start as null and a no-op.
 */
package com.galrivia.certificatetransparency.internal.verifier

import com.galrivia.certificatetransparency.CTTrustManagerBuilder
import javax.net.ssl.TrustManagerFactory

internal object CertificateTransparencyTrustManagerFactoryState {
    var trustManagerFactory: TrustManagerFactory? = null
    var init: CTTrustManagerBuilder.() -> Unit = {}
}
