/*
 * Exposes whether the EDITPICTURE user feature is active, both as a stream and as synchronous
 * reads. statusStream hands out the shared statusSubject, and subscribing to it triggers
 * subscribeStatus, which connects the repository stream so each status change lands in the subject
 * on the main thread. currentStatus reads the subject's last value, while isFeatureActive asks the
 * repository directly and so does not depend on any subscription having happened.
 */
package com.gallavio.dal;

import androidx.annotation.NonNull;

import com.gallavio.client.controller.Controller;
import com.gallavio.dal.userfeature.UserFeature;
import com.gallavio.features.model.Feature;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import app.feature.FeatureRepository;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.Optional;

public class EditPictureFeatureStore {

    /**
     * Holds the latest status and stays empty until the first repository emission, which is why
     * currentStatus falls back to false.
     */
    private final BehaviorSubject<Boolean> statusSubject = BehaviorSubject.create();
    private final FeatureRepository featureClient;
    private Disposable statusDisposable;

    public EditPictureFeatureStore(@NonNull FeatureRepository featureClient) {
        this.featureClient = featureClient;
    }

    /**
     * A feature stream that completes without emitting yields false, and repeats of the same
     * status are dropped.
     */
    private Observable<Boolean> featureStatusStream() {
        return featureClient.observeFeature(UserFeature.EDITPICTURE)
                .map(EditPictureFeatureStore::toActiveStatus)
                .defaultIfEmpty(false)
                .distinctUntilChanged();
    }

    private static Boolean toActiveStatus(Feature feature) {
        return feature.getStatus() == Feature.Status.ACTIVE;
    }

    /**
     * Runs each time statusSubject is subscribed through statusStream, and subscribes to the
     * repository only while no earlier subscription is live. The Disposable argument is ignored.
     * Results are pushed into the subject on the main thread.
     */
    private synchronized void subscribeStatus(Disposable __) {
        if (statusDisposable != null && !statusDisposable.isDisposed()) {
            return;
        }
        statusDisposable = featureStatusStream()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(statusSubject::onNext, RxUtils.logError);
    }

    public Observable<Boolean> statusStream() {
        // When customization disables it, callers get a fixed false and the repository is never
        // subscribed.
        if (!Controller.getInstance().getCustomization().isEnabled()) {
            return Observable.just(false);
        }
        return statusSubject.doOnSubscribe(this::subscribeStatus)
                .share();
    }

    public boolean currentStatus() {
        Boolean status = this.statusSubject.getValue();
        return status != null ? status : false;
    }

    public boolean isFeatureActive() {
        Optional<Feature> feature = featureClient.findFeature(UserFeature.EDITPICTURE);
        return feature.isPresent() &&
                feature.get().getStatus() == Feature.Status.ACTIVE;
    }
}
