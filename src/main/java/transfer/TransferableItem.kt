package transfer

/**
 * An item that can be queued for upload or download (ItemInfo is one).
 */
interface TransferableItem
