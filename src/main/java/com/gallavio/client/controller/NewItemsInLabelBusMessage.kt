package com.gallavio.client.controller

import com.gallavio.client.source.Label
import com.gallavio.util.bus.BusMessage

/**
 * Represents a message to be published when a label has new items
 *
 * @param label the label that has new items
 */
class NewItemsInLabelBusMessage(
    val label: Label,
) : BusMessage() {
    /**
     * This method returns true if and only if the specified object is a NewItemsInLabelBusMessage with
     * an equal label.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NewItemsInLabelBusMessage) {
            return false
        }
        // Only the label is compared. Inherited BusMessage state does not affect equality.
        if (label != other.label) return false

        return true
    }

    /**
     * Uses only the label, so it agrees with equals.
     */
    override fun hashCode() = label.hashCode()

    override fun toString() = "NewItemsInLabelBusMessage(label=$label)"
}
