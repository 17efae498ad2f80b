package com.gallavio.transfer

/**
 * Whether the user lets transfers run or has paused them; stored by TransferControlStore.
 */
enum class TransferControlStatus {
    Playing,
    Paused
}
