package com.gallavio.sync;

import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces;
import com.gallavio.util.bus.BusMessage;

/**
 * Posted on the bus when the server's answer calls for a logout; the cause tells why.
 */
public class LogoutTrigger extends BusMessage {

    private final AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause;

    public LogoutTrigger(AuthenticatorInterceptorInterfaces.LogoutHandler.Cause cause) {
        this.cause = cause;
    }

    public AuthenticatorInterceptorInterfaces.LogoutHandler.Cause getCause() {
        return cause;
    }
}
