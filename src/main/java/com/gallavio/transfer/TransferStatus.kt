package com.gallavio.transfer

/**
 * What the transfer queue is doing or waiting for, as computed from its streams.
 */
enum class TransferStatus {
    Idle,
    Pending,
    Running,
    Validating,
    Failed,
    Paused,
    AutoPaused,
    NoConnection,
    NeedWifi,
    Roaming,
    NeedStorage,
    NeedStorageNoUpgrade,
    TermsAndConditionsNotAccepted,
    MandatoryEmailNotSet
}
