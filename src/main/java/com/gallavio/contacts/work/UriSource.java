/*
 * Wraps a ContentObserver in a cold Observable. Each subscriber registers its own observer and
 * removes it again when it disposes.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Observable;

/**
 * Watches a content uri: while subscribed, emits the uri each time the content under it changes.
 */
class UriSource {

    private final Context context;
    private final Uri uri;

    UriSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    Observable<Uri> observe() {
        return Observable.create(emitter -> {
            // The Handler on the main looper means onChange, and so each emission, runs on the
            // main thread.
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    emitter.onNext(uri);
                }
            };
            // true also reports changes to uris that lie beneath this one.
            context.getContentResolver().registerContentObserver(uri, true, observer);
            emitter.setCancellable(() -> context.getContentResolver().unregisterContentObserver(observer));
        });
    }
}
