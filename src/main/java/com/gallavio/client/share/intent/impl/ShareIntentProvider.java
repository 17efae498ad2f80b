package com.gallavio.client.share.intent.impl;

import io.reactivex.rxjava3.core.e0_2;

import app.share.ShareIntents;

public interface ShareIntentProvider {

    /**
     * Supplies the main share intent, plus any extra options, for the system chooser.
     */
    e0_2<ShareIntents> getIntent();

}
