package com.gallavio.network;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted on the bus whenever the device's connection changes, with the new status.
 */
public class ConnectivityChangeMessage extends BusMessage {

    private final NetworkStatus status;

    public ConnectivityChangeMessage(NetworkStatus status) {
        this.status = status;
    }

    public NetworkStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ConnectivityChangeMessage(" + status + ")";
    }
}
