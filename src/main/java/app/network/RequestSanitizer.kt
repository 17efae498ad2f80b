/*
 * Extensions that return a URL keeping only its "action" query parameter and a request with a
 * masked Authorization header.
 */
package app.network

import okhttp3.HttpUrl
import okhttp3.Request

// Removes every name except "action"
fun HttpUrl.keepOnlyAction(): HttpUrl =
    newBuilder()
        .apply { this@keepOnlyAction.queryParameterNames.filterNot { it == "action" }.forEach { removeAllQueryParameters(it) } }
        .build()

/**
 * Without an Authorization header, the same instance is returned; otherwise a copy with the value
 * replaced.
 */
fun Request.maskAuthorization(): Request =
    if (header("Authorization") != null)
        newBuilder().header("Authorization", "********").build()
    else
        this
