package transfer

/**
 * What an ItemMapper makes of a transferable item, for display (TransferItemInfo is one).
 */
interface ItemResult
