/*
 * Process-wide holder of the latest quota-exceeded flag from upload tasks; observers get the
 * current value on subscribe, false until a task is published, then each published task's flag in
 * order.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadTask;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class UploadingState {

    private static final UploadingState INSTANCE = new UploadingState();

    public static UploadingState getInstance() {
        return INSTANCE;
    }

    // If true: quota exceeded
    private final BehaviorSubject<Boolean> uploadSubject = BehaviorSubject.createDefault(false);

    private UploadingState() {

    }

    public Observable<Boolean> observe() {
        return uploadSubject;
    }

    public void publish(ItemUploadTask uploadTask) {
        // Every publish emits, even when the flag is unchanged.
        uploadSubject.onNext(uploadTask.isQuotaExceeded());
    }
}
