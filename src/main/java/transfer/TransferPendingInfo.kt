/*
 * Summarizes pending transfers: item count, the first item, and flags for blocked, failed,
 * terms-not-accepted or email-not-set items.
 */
package transfer

data class TransferPendingInfo<T : TransferableItem>(
    val itemsCount: Int,
    val firstItemInfo: T,
    val hasBlockedItems: Boolean,
    val hasFailedItems: Boolean,
    val hasTermsAndConditionNotAcceptedItems: Boolean,
    val hasMandatoryEmailNotSetItems: Boolean
)
