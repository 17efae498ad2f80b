package com.gallavio.contacts.work;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The status of the contacts sync: the worker sets it, screens observe it (the latest status
 * first).
 */
public final class ContactsSyncStatusMonitor {

    private static final ContactsSyncStatusMonitor instance = new ContactsSyncStatusMonitor();

    private final BehaviorSubject<ContactsSyncStatus> status = BehaviorSubject.createDefault(ContactsSyncStatus.Idle);

    private ContactsSyncStatusMonitor() {
    }

    public static ContactsSyncStatusMonitor getInstance() {
        return instance;
    }

    public void setStatus(ContactsSyncStatus newStatus) {
        status.onNext(newStatus);
    }

    public Observable<ContactsSyncStatus> observeStatus() {
        return status.distinctUntilChanged();
    }
}
