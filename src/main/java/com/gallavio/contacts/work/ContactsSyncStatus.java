package com.gallavio.contacts.work;

/**
 * Whether a contacts sync is running.
 */
public enum ContactsSyncStatus {
    Idle,
    Running
}
