/*
 * Carries one transfer notification: its phase, the item it concerns, and optional progress. Two
 * events are equal when all three fields match, so filtering by item or removing duplicates works
 * on value rather than identity.
 */
package com.gallavio.transfer

import com.gallavio.util.DownloadProgress
import transfer.TransferableItem

class TransferEvent<T : TransferableItem>(
    val type: Type,
    val itemInfo: T,
    val progress: DownloadProgress?,
) {
    /** Event type */
    enum class Type {
        START,
        PROGRESS,
        VALIDATING,
        END,
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransferEvent<*>) return false

        if (this.type != other.type) return false
        if (this.itemInfo != other.itemInfo) return false
        // Progress is compared with DownloadProgress's own equals, and two null progresses count
        // as equal.
        if (this.progress != other.progress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + itemInfo.hashCode()
        // A null progress hashes to 0, which keeps hashCode consistent with equals treating two
        // nulls as equal.
        result = 31 * result + (progress?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TransferEvent(type=$type, itemInfo=$itemInfo, " +
                "progress=$progress)"
    }
}
