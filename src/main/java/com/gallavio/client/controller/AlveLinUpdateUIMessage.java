package com.gallavio.client.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * Posted when the pictures of the day changed (one discarded, or imported by a backup), so that the
 * screens showing them refresh.
 */
public class AlveLinUpdateUIMessage extends BusMessage {
}
