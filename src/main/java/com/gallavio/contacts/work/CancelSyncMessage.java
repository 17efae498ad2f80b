package com.gallavio.contacts.work;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted on the bus when all pending contacts sync work is cancelled.
 */
public class CancelSyncMessage extends BusMessage {
}
