/*
 * Holds a snapshot of a transfer for display: its status, plus an item, progress and item count
 * when known. These fields default to null. The Factory creates the common empty states. equals
 * and hashCode cover all four fields, so two states with the same values compare equal.
 */
package com.gallavio.transfer

import com.gallavio.util.DownloadProgress
import transfer.ItemResult

data class TransferState<T : ItemResult>(
    val status: TransferStatus,
    val item: T? = null,
    val progress: DownloadProgress? = null,
    val itemsCount: Int? = null
) {
    companion object Factory {
        /**
         * Both factories set only the status, leaving item, progress and itemsCount null. This
         * makes idle() equal to any other empty Idle state.
         */
        fun <T : ItemResult> idle(): TransferState<T> = TransferState(status = TransferStatus.Idle)
        fun <T : ItemResult> pending(): TransferState<T> = TransferState(status = TransferStatus.Pending)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TransferState<*>) return false

        if (this.status != other.status) return false
        if (this.item != other.item) return false
        if (this.progress != other.progress) return false
        // A null itemsCount equals only another null. A known count of 0 does not match null.
        return this.itemsCount == other.itemsCount
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (item?.hashCode() ?: 0)
        result = 31 * result + (progress?.hashCode() ?: 0)
        // Each null field adds 0, so states that differ only by which fields are null still get
        // distinct hashes.
        result = 31 * result + (itemsCount?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TransferState(status=$status, item=$item, progress=$progress, itemsCount=$itemsCount)"
    }


}
