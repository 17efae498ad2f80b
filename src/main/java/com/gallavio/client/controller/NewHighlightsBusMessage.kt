package com.gallavio.client.controller

import com.gallavio.client.source.Label
import com.gallavio.util.bus.BusMessage

/**
 * Represents a message to be published when a number of new highlights has been fetched
 *
 * @param newHighlights the new Highlights found
 */
class NewHighlightsBusMessage(
    val newHighlights: List<Label>,
) : BusMessage() {
    /**
     * This method returns true if and only if the specified object is a NewHighlightsBusMessage with
     * equal highlights.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NewHighlightsBusMessage) {
            return false
        }
        // List equality requires the same labels in the same order, each compared with
        // Label.equals.
        if (newHighlights != other.newHighlights) return false

        return true
    }

    /**
     * Uses only the list, so it agrees with equals and ignores BusMessage state.
     */
    override fun hashCode() = newHighlights.hashCode()

    override fun toString() = "NewHighlightsBusMessage(newHighlights=$newHighlights)"
}
