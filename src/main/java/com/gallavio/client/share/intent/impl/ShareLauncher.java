/*
 * Entry point that shares a piece of text through the system chooser. Each call wraps the text in
 * a Single and feeds it to a LinkIntentProvider. It then builds a ShareWithChooser from the
 * controller's connection provider, its storage and the controller itself, and starts the share at
 * once. The returned Disposable is not kept, so the share cannot be cancelled from here.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;

import io.reactivex.rxjava3.core.Single;

public class ShareLauncher {

    private final Context context;
    private final Controller controller;

    public ShareLauncher(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    public void shareText(@NonNull String text) {
        ShareWithChooser.create(
                LinkIntentProvider.create(() -> observeText(text), context),
                context,
                controller.getConnectionProvider(),
                controller.getStorage(),
                controller).share();
    }

    /**
     * The event and isMultiple flag travel through to the chooser's callback PendingIntent in
     * place of the default SHARED_WITH_CHOOSER event.
     */
    public void shareTextWithEvent(@NonNull String text, @NonNull Event event, boolean isMultiple) {
        ShareWithChooser.create(
                LinkIntentProvider.create(() -> observeTextEvent(text), context),
                context,
                controller.getConnectionProvider(),
                controller.getStorage(),
                controller).shareWithEvent(event, isMultiple);
    }

    /**
     * Emits the given text immediately as the URL that LinkIntentProvider shares.
     */
    private static Single observeText(String url){
        return Single.just(url);
    }

    private static Single observeTextEvent(String url){
        return Single.just(url);
    }
}
