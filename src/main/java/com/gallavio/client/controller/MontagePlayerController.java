/*
 * Drives the montage feature indicator and a once-a-day hint for a view. start subscribes to the
 * feature-flag stream and forwards each distinct value to the view on the main thread. When that
 * stream completes, it evaluates the hint once with the last value. The hint is gated by a
 * dismissed flag in Configuration and a timestamp kept in a shared LruCache; release disposes the
 * subscription and drops the view.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.dal.MontagesFeatureChecker;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class MontagePlayerController {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MontageListener view;
    private final MontagesFeatureChecker featureFlags;
    private final Configuration configuration;
    private final LruCache<String, Object> cache;

    public MontagePlayerController(MontageListener view, MontagesFeatureChecker featureFlags,
            Configuration configuration, LruCache<String, Object> cache) {
        this.view = view;
        this.featureFlags = featureFlags;
        this.configuration = configuration;
        this.cache = cache;
    }

    private static String describeStatusChange(Boolean enabled) {
        return "received montage feature status change: " + enabled;
    }

    private static void logStatusChange(Boolean enabled) throws Throwable {
        com.gallavio.util.Logger.info("MontagePlayerController", () -> describeStatusChange(enabled));
    }

    private void onFeatureStatus(Boolean enabled) throws Throwable {
        if (enabled && shouldShowHint()) {
            view.showMontageHint(true);
            cache.put("LAST_POPUP_SHOWN_CACHE_ENTRY_KEY", System.currentTimeMillis());
        }
    }

    // The hint is shown at most once a day unless it was dismissed
    public boolean shouldShowHint() {
        boolean dismissed = configuration.isMontageHintDismissed();
        // A missing entry, never set or evicted from the cache, counts as time 0, so the elapsed
        // time exceeds the 86,400,000 ms (24 hour) window and the hint is allowed.
        Long lastShown = (Long) cache.get("LAST_POPUP_SHOWN_CACHE_ENTRY_KEY");
        long lastShownTime = lastShown == null ? 0L : lastShown.longValue();
        long elapsed = System.currentTimeMillis() - lastShownTime;
        return !dismissed && elapsed > 86400000L;
    }

    public void release() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        view = null;
    }

    public void start() {
        CompositeDisposable disposables = this.disposables;
        Observable<Boolean> featureStatus = this.featureFlags.isMontagesActive();
        Boolean initial = Boolean.FALSE;
        // startWithItem(false) gives the view an initial false, and distinctUntilChanged drops
        // repeats, so a later true, true reaches the view once. last(initial) waits for the stream
        // to complete and hands its final value to onFeatureStatus, so a stream that never
        // completes never triggers the hint.
        disposables.add(featureStatus.startWithItem(initial).distinctUntilChanged()
                .doOnNext(enabled -> logStatusChange(enabled)).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(view::showMontageFeature).last(initial).subscribe(enabled -> onFeatureStatus(enabled)));
    }
}
