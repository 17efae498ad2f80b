package com.gallavio.client.controller;

import app.localization.MessageResolver;

import io.reactivex.rxjava3.core.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Provides loading messages for the splash screen
 */
public class SplashMessageSource {

    private MessageResolver resources;

    public SplashMessageSource(MessageResolver resources) {
        this.resources = resources;
    }

    /**
     * concatMap runs the delayed emissions one after another. Step 1 appears at 5 s and step 5 at
     * 25 s, and then the stream completes.
     */
    public Observable<String> loadingMessages() {
        // Create an Observable that emits 1 to 5, each one delayed by 5 seconds
        return Observable.just(1, 2, 3, 4, 5)
                .concatMap(i -> Observable.just(i).delay(5, TimeUnit.SECONDS))
                // Convert the Observable item in a String describing the loading step
                .map(i -> loadingMessage(i));
    }

    private String loadingMessage(Integer step) {
        // For example, step 3 reads key "splashscreen_loading_message_3".
        String technicalMessageKey = "splashscreen_loading_message_" + step.toString();
        String technicalMessage = resources.getString(technicalMessageKey);
        return technicalMessage;
    }
}
