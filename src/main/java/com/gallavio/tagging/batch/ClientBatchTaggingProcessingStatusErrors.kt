package com.gallavio.tagging.batch

/**
 * Items were processed since the last check, yet the pending queue did not shrink.
 */
internal class ClientBatchTaggingSlow :
    ClientBatchTaggingException("Client batch tagging is slow: the pending queue did not shrink")

/**
 * No item was processed since the last check while the pending queue did not shrink.
 */
internal class ClientBatchTaggingBlocked :
    ClientBatchTaggingException("Client batch tagging is blocked: no item was processed")
