package com.gallavio.transfer;

/**
 * Outcome of one transfer step (an upload or a download), mapped by TransferRunner to done,
 * requeue or halt.
 */
public enum TransferResult {
    SUCCESS,
    NOT_REQUIRED,
    INTERRUPTED,
    FAILED,
    NOT_RECOVERABLE_ERROR,
    STORAGE_FULL,
    EXCEEDS_MAX_SIZE,
    TERMS_AND_CONDITION_NOT_ACCEPTED,
    MANDATORY_EMAIL_NOT_SET
}
