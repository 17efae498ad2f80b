package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the user left or deleted the family, so that family views refresh.
 */
public class FamilyLeaveOrDeleteMessage extends BusMessage {
}
