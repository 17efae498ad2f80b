/*
 * Maps each NetworkStatus to a ConnectionChanged flag for an RxJava stream. Any status other than
 * DISCONNECTED counts as connected, so only DISCONNECTED yields false and every other value yields
 * true.
 */
package com.gallavio.folders.ui

import com.gallavio.folders.ConnectionChanged
import com.gallavio.network.NetworkStatus
import io.reactivex.rxjava3.functions.Function

internal object NetworkStatusMapper : Function<NetworkStatus, ConnectionChanged> {

    override fun apply(t: NetworkStatus): ConnectionChanged {
        return toConnectivityState(t)
    }

    private fun toConnectivityState(status: NetworkStatus): ConnectionChanged {
        return ConnectionChanged(status != NetworkStatus.DISCONNECTED)
    }

}
