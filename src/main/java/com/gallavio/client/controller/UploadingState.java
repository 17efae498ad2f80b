package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadTask;

import io.reactivex.rxjava3.core.v_2;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Process-wide singleton. The BehaviorSubject hands the latest quota flag, false at start, to each
 * new observer.
 */
public class UploadingState {

    private static final UploadingState INSTANCE = new UploadingState();

    public static UploadingState getInstance() {
        return INSTANCE;
    }

    // If true: quota exceeded
    private final BehaviorSubject<Boolean> uploadSubject = BehaviorSubject.createDefault(false);

    private UploadingState() {

    }

    public v_2<Boolean> observe() {
        return uploadSubject;
    }

    public void publish(ItemUploadTask uploadTask) {
        uploadSubject.onNext(uploadTask.isQuotaExceeded());
    }
}
