/*
 * Bridges the repository's ServiceCallback to an RxJava CompletableEmitter: onStarted does
 * nothing, and onFinished completes the emitter whatever the success flag, skipping the call once
 * the subscriber has disposed.
 */
package app.dropped;

import io.reactivex.rxjava3.core.CompletableEmitter;

class CompletableCallback implements ExternalServiceRepository.ServiceCallback {
    final ExternalServiceRepository repository;
    final CompletableEmitter emitter;

    CompletableCallback(ExternalServiceRepository externalServiceRepository, CompletableEmitter completableEmitter) {
        this.repository = externalServiceRepository;
        this.emitter = completableEmitter;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onFinished(boolean success) {
        if (this.emitter.isDisposed()) {
            return;
        }
        this.emitter.onComplete();
    }
}
