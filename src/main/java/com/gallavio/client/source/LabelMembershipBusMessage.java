package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Bus message, without payload, telling that the items of some label changed.
 */
public class LabelMembershipBusMessage extends BusMessage {
}
